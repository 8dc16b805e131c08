/*
 * Maps a package entity type to a new processor. Screen mirror begin, screen mirror data and
 * client info exchange each get their own processor type. Every audio data type and NoneType share
 * AudioMirrorDataProcessor, and audio format data gets AudioFormatDataProcessor.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.ExchangeClientInfoProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorBeginProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorDataProcessor;
import com.obtazo.swiftlink.mirror.tv.socket.impl.AudioFormatDataProcessor;
import com.obtazo.swiftlink.mirror.tv.socket.impl.AudioMirrorDataProcessor;
import com.obtazo.swiftlink.mirror.tv.socket.impl.ReceivedProcessor;

class ReceivedProcessorFactory {

	/**
	 * Each call returns a fresh instance; an entity type with no case leaves null, so callers must
	 * handle null.
	 */
	static ReceivedProcessor createReceivedProcessor(PackageProto.EntityType entityType){
		ReceivedProcessor processor = null;
		switch (entityType){
			case ScreenMirrorBegin:
				processor = new ScreenMirrorBeginProcessor();
				break;
			case ScreenMirrorData:
				processor = new ScreenMirrorDataProcessor();
				break;
			case ExchangeClientInfo:
				processor = new ExchangeClientInfoProcessor();
				break;
			case EntityType_MacAppAudioData:
			case EntityType_PCAppAudioData:
			case EntityType_MicAudioData:
			case EntityType_AppAudioData:
			// NoneType packages are handled as audio data.
			case NoneType:
				processor = new AudioMirrorDataProcessor();
				break;
			case EntityType_AudioFormatData:
				processor = new AudioFormatDataProcessor();
				break;
		}

		return processor;
	}
}
