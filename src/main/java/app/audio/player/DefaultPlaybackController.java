/*
 * Forwards each non-empty mirror frame payload to FrameDispatcher as is. The constructor
 * subscribes this object to the shared MirrorService, and stop() or release() unsubscribes it.
 * start() does nothing, so frames flow from construction until release.
 */
package app.audio.player;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

public class DefaultPlaybackController implements MirrorService.FrameDataListener, PlaybackController
{
	public DefaultPlaybackController()
	{
		MirrorService mirrorService = MirrorManager.getInstance().getMirrorService();
		mirrorService.addFrameListener(this);
	}

	@Override
	public void onFrameData(MirrorFrame mirrorFrame)
	{
		if( mirrorFrame != null && mirrorFrame.mFrameData.length > 0 )
		{
			FrameDispatcher.getInstance().dispatch(mirrorFrame.mFrameData);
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
		mirrorService.removeFrameListener(this);
	}
}
