/*
 * Maps an incoming package entity type to a newly created processor, making a fresh instance on
 * each call; one processor class can serve several types.
 */
package app.socket;

import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.ExchangeClientInfoProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorBeginProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorDataProcessor;

import app.message.AudioInfoProcessor;
import app.message.PackageProcessor;
import app.message.VideoFrameProcessor;

class EntityFactory {
    static PackageProcessor create(PackageProto.EntityType entityType){
        // A null entity type makes the enum switch throw NullPointerException instead of reaching
        // the null return.
        switch (entityType){
            case ScreenMirrorData:
                return new ScreenMirrorDataProcessor();
            case ScreenMirrorBegin:
                return new ScreenMirrorBeginProcessor();
            case ExchangeClientInfo:
                return new ExchangeClientInfoProcessor();

            case EntityType_AudioFormatData:
                return new AudioInfoProcessor();

            // NoneType and the four audio-data types all share VideoFrameProcessor.
            case NoneType:
            case EntityType_AppAudioData:
            case EntityType_MicAudioData:
            case EntityType_MacAppAudioData:
            case EntityType_PCAppAudioData:
                return new VideoFrameProcessor();
        }

        // Types not listed above yield null, so callers must check the result.
        return null;
    }
}
