package com.obtazo.swiftlink.mirror.tv.mirror.audio;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

/**
 * Passes incoming frames straight through as raw data, with no decoding. Registration happens in
 * the constructor, so start() has nothing to do.
 */
public class RawDataFromMirrorFrame implements MirrorService.OnAudioMirrorInfoListener, IRawDataFrom
{
	public RawDataFromMirrorFrame()
	{
		MirrorService mirrorService = MirrorManager.getInstance().getMirrorService();
		mirrorService.registerAudioMirrorInfoListener(this);
	}

	@Override
	public void onAudioFrameReceived(MirrorFrame mirrorFrame)
	{
		// Empty frames are not reported.
		if( mirrorFrame != null && mirrorFrame.mFrameData.length > 0 )
		{
			RawDataProviderManager.getInstance().reportAudioDataReceived(mirrorFrame.mFrameData);
		}
	}

	@Override
	public void start()
	{}

	@Override
	public void stop()
	{
		release();
	}

	public void release()
	{
		MirrorService mirrorService = MirrorManager.getInstance().getMirrorService();
		mirrorService.unregisterAudioMirrorInfoListener(this);
	}
}
