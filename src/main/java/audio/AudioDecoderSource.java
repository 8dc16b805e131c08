/*
 * Decodes compressed audio frames from the mirror service and hands the decoded bytes to
 * FrameDispatcher. The constructor subscribes to MirrorService, starts a looper thread and
 * configures a MediaCodec whose callbacks run on that thread. onFrameData queues each frame in a
 * blocking queue. The callback takes one frame per free input buffer and copies each non-empty
 * output buffer into a new array for dispatch. start() must follow construction before any
 * decoding happens, and stop() or release() unsubscribes, clears the queue, releases the codec and
 * quits the thread.
 */
package audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import app.audio.player.FrameDispatcher;
import app.audio.player.PlaybackController;

/**
 * Receives compressed audio frames from the mirror service, decodes them with MediaCodec on its
 * own "AudioDecode" thread, and reports each decoded chunk to FrameDispatcher.
 */
public class AudioDecoderSource implements MirrorService.FrameDataListener, PlaybackController
{
	private static final Logger log4j = Logger.getLogger(AudioDecoderSource.class);
	private AudioFormatInfo mAudioDecodeFormatInfo = null;
	private ScreenMirrorProto.ClientType mClientType = ScreenMirrorProto.ClientType.Android;
	private MediaCodec mDecoder;
	private HandlerThread mHandlerThread = null;
	private Handler mHandler = null;
	/**
	 * Unbounded hand-off between whatever thread calls onFrameData and the codec callback thread:
	 * put never waits for space, and take blocks the codec thread until a frame is queued.
	 */
	private LinkedBlockingQueue<MirrorFrame> mAudioBuffers = new LinkedBlockingQueue<>();

	public AudioDecoderSource(AudioFormatInfo audioFormatInfo, ScreenMirrorProto.ClientType clientType)
	{
		MirrorService mirrorService = MirrorManager.getInstance().getMirrorService();
		mirrorService.addFrameListener(this);

		//创建新的线程给MediaCodec使用
		mHandlerThread = new HandlerThread("AudioDecode");
		mHandlerThread.start();
		// The Handler is bound to the new thread's looper, so every MediaCodec callback registered
		// with it in initDecoderInfo runs on the AudioDecode thread rather than the caller's.
		mHandler = new Handler(mHandlerThread.getLooper());

		// Must be set before initDecoderInfo runs, because that method reads it to choose the
		// codec-specific data.
		mClientType = clientType;

		// A failure is only logged. If the decoder could not be created or configured, mDecoder is
		// null and start() does nothing.
		boolean res = initDecoderInfo(audioFormatInfo);
		log4j.error("initDecoderInfo Result: " + res);
	}

	private boolean initDecoderInfo(AudioFormatInfo audioFormatInfo)
	{
		try
		{
			mAudioDecodeFormatInfo = audioFormatInfo;
			// createDecoderByType throws if no decoder handles the MIME string; the catch then
			// leaves mDecoder null.
			mDecoder = MediaCodec.createDecoderByType(mAudioDecodeFormatInfo.getAudioFormat());
			MediaFormat mMediaFormat = new MediaFormat();
			mMediaFormat.setString(MediaFormat.KEY_MIME, mAudioDecodeFormatInfo.getAudioFormat());
			mMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mAudioDecodeFormatInfo.getChannel());
			mMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mAudioDecodeFormatInfo.getSampleRate());
			mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioDecodeFormatInfo.getSampleRate());
			mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

			byte[] data = null;
			// The client type picks the two-byte block stored as csd-0, and iOS input also gets
			// KEY_IS_ADTS set. Any other client type gets neither, so the format carries no csd-0.
			if( mClientType == ScreenMirrorProto.ClientType.Android )
			{
				data = new byte[] { (byte) 0x12, (byte) 0x08};
			}
			else if( mClientType == ScreenMirrorProto.ClientType.iOS )
			{
				mMediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
				data = new byte[] { (byte) 0x12, (byte) 0x10};
			}

			if( data != null && data.length > 0 )
			{
				mMediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(data));
			}

			// No output surface, no crypto and flag 0 (decode). The callback posts onto mHandler,
			// so once start() runs, input and output flow through NewAudioDecodeCallback instead
			// of being polled.
			mDecoder.configure(mMediaFormat, null, null, 0);
			mDecoder.setCallback(new NewAudioDecodeCallback(), mHandler);
			return true;
		}
		catch (Exception ex)
		{
			log4j.error("Exception on initDecoderInfo: ex = " + ex);
			// Partial setup is undone so that start() sees null and skips the codec.
			if( mDecoder != null )
			{
				mDecoder.release();
				mDecoder = null;
			}
			return false;
		}
	}

	@Override
	public void start()
	{
		if( mDecoder != null )
		{
			mDecoder.start();
		}
	}

	@Override
	public void stop()
	{
		release();
	}

	/**
	 * Order: unsubscribe so no new frames arrive, drop pending frames, stop and release the codec,
	 * then end the thread. A codec exception is only printed and does not skip the thread
	 * teardown.
	 */
	public void release()
	{
		MirrorService mirrorService = MirrorManager.getInstance().getMirrorService();
		mirrorService.removeFrameListener(this);

		if( mAudioBuffers != null )
		{
			mAudioBuffers.clear();
		}

		log4j.debug("------a, stop mDecoder start ");
		if (mDecoder != null)
		{
			try
			{
				mDecoder.stop();
				mDecoder.release();
				mDecoder = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		log4j.debug("------a, stop mHandlerThread start ");
		if( mHandlerThread != null )
		{
			// Interrupting wakes the thread if it is parked in mAudioBuffers.take(); that
			// exception is caught in onInputBufferAvailable, and quitting the looper then ends the
			// thread.
			mHandlerThread.interrupt();
			mHandlerThread = null;
			mHandler.getLooper().quit();
		}
	}

	@Override
	public void onFrameData(MirrorFrame mirrorFrame)
	{
		try
		{
			// Frames are queued without inspection; the codec thread checks them when it takes
			// them.
			mAudioBuffers.put(mirrorFrame);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the AudioDecode thread because it was registered with mHandler; each buffer index
	 * belongs to this code until it is queued or released back to the codec.
	 */
	private class NewAudioDecodeCallback extends MediaCodec.Callback
	{
		@Override
		public void onInputBufferAvailable(MediaCodec mediaCodec, int i)
		{
			try
			{
				// Blocks the codec thread until a frame is queued, so each input buffer carries
				// exactly one incoming frame, in arrival order.
				MirrorFrame mirrorFrame = mAudioBuffers.take();
				if( mirrorFrame == null || mirrorFrame.mFrameData == null )
				{
					log4j.debug("---------- packet null error");
					// the buffer goes back to the codec empty, or the codec runs out of input buffers
					mediaCodec.queueInputBuffer(i, 0, 0, -1, 0);
					return;
				}

				queueInputData(mediaCodec, i, mirrorFrame);
			}
			catch(Exception ex)
			{
				log4j.error("onInputBufferAvailable: " + ex.toString());
				ex.printStackTrace();
			}
		}

		private void queueEndData(MediaCodec mediaCodec, int index)
		{
			mediaCodec.queueInputBuffer(index, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}

		private void queueInputData(MediaCodec mediaCodec, int index, MirrorFrame mirrorFrame)
		{
			try
			{
				// put copies the whole frame into the buffer the codec handed out and throws if it
				// does not fit the buffer's remaining space, which the catch below handles.
				ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
				int dataLength = mirrorFrame.mFrameData.length;

				if( mirrorFrame.mFrameData != null )
				{
					inputBuffer.put(mirrorFrame.mFrameData);
				}

				// Presentation time -1 and flags 0: each frame goes in as one ordinary input unit
				// with no end-of-stream mark.
				mediaCodec.queueInputBuffer(index, 0, dataLength, -1, 0);
			}
			catch(Exception ex)
			{
				log4j.error("queueInputData Exception e:" + ex.toString());
				ex.printStackTrace();
				// a frame larger than the buffer is dropped, and the buffer goes back empty
				mediaCodec.queueInputBuffer(index, 0, 0, -1, 0);
			}
		}

		/**
		 * 输出 pcm数据
		 * @param mediaCodec
		 * @param outputBufferId
		 * @param bufferInfo
		 */
		@Override
		public void onOutputBufferAvailable(MediaCodec mediaCodec, int outputBufferId, MediaCodec.BufferInfo bufferInfo)
		{
			try
			{
				// bufferInfo.size counts the valid bytes. For example, a 4096-byte decoded chunk
				// becomes a new 4096-byte array, so the dispatched copy stays valid after the
				// codec buffer is handed back.
				ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferId);

				if(outputBuffer != null && bufferInfo.size > 0)
				{
					byte[] bytes = new byte[bufferInfo.size];
					outputBuffer.get(bytes, 0, bufferInfo.size);
					FrameDispatcher.getInstance().dispatch(bytes);
				}

				// Returns the buffer to the codec; skipped once release() has nulled mDecoder.
				if (mDecoder != null)
				{
					mDecoder.releaseOutputBuffer(outputBufferId, -1);
				}
			}
			catch(Exception ex)
			{
				log4j.error("onOutputBufferAvailable Exception e:" + ex.toString());
				ex.printStackTrace();
			}
		}

		@Override
		public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e)
		{
			// Codec errors are only logged; the codec is not reset or released here.
			if( e != null )
			{
				log4j.error("onError Exception e:" + e.toString());
			}
		}

		@Override
		public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat)
		{
			if( mediaFormat != null )
			{
				log4j.error("onOutputFormatChanged e:" + mediaFormat.toString());
			}
		}
	}

}
