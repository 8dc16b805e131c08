/*
 * Plays raw PCM chunks through a caller-supplied AudioTrack and raises playback speed as a backlog
 * builds. The constructor registers with RawDataProviderManager, whose onAudioDataReceived calls
 * time every ten chunks and append each chunk to a concurrent queue. start() sets mIsPlaying,
 * starts the track and the IRawDataFrom source, and posts a loop to the Playback thread. That loop
 * drains the queue, picks a speed from the queue length relative to the measured rate, and writes
 * each chunk to the track. stop() ends the loop, unregisters, clears the queue and releases the
 * track and thread; stop() and the write block lock the same object, so the track is never
 * released mid-write.
 */
package com.obtazo.swiftlink.mirror.tv.mirror.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.tv.util.InternetSpeedMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class RawDataPlayer implements IRawDataProvider
{
	private static final Logger log4j = Logger.getLogger(RawDataPlayer.class);

	private Context mContext;
	private AudioTrack mAudioTrack = null;
	private AudioFormatInfo mAudioFormatInfo = null;
	private HandlerThread mPlaybackHandlerThread = null;
	private Handler mPlaybackHandler = null;
	/**
	 * Copies of played chunks for saveToCache, filled only while mIsAddTestingData is true.
	 */
	private ArrayList<byte[]> mListBytes = new ArrayList<>();
	private int mBufferSize = 0;
	private IRawDataFrom mRawDataFrom = null;

	public RawDataPlayer(AudioFormatInfo audioFormatInfo, AudioTrack audioTrack, Context context)
	{
		// Defaults: chunks come from a new RawDataFromMirrorFrame source, and the minimum buffer
		// size is computed for 16-bit PCM.
		this(audioFormatInfo, audioTrack, context, new RawDataFromMirrorFrame(), AudioFormat.ENCODING_PCM_16BIT);
	}

	public RawDataPlayer(AudioFormatInfo audioFormatInfo, AudioTrack audioTrack, Context context, int encodingPcm)
	{
		this(audioFormatInfo, audioTrack, context, new RawDataFromMirrorFrame(), encodingPcm);
	}

	public RawDataPlayer(AudioFormatInfo audioFormatInfo, AudioTrack audioTrack, Context context, IRawDataFrom rawDataFrom, int encodingPcm)
	{
		// Registration happens here rather than in start(), so chunks arriving before playback
		// still queue up, since onAudioDataReceived offers them regardless of mIsPlaying.
		RawDataProviderManager.getInstance().registerAudioDataReceiveListener(this);

		this.mAudioFormatInfo = audioFormatInfo;
		this.mAudioTrack = audioTrack;
		this.mContext = context;
		mRawDataFrom = rawDataFrom;
		// A channel count of 1 maps to mono; every other value, such as 0 or 6, is treated as
		// stereo.
		int bufferConfig = mAudioFormatInfo.getChannel() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		mBufferSize = AudioTrack.getMinBufferSize(audioFormatInfo.getSampleRate(),
				bufferConfig,
				encodingPcm);

		//AudioFormat.CHANNEL_OUT_STEREO: 2个声道; CHANNEL_OUT_MONO:单个声道

		mPlaybackHandlerThread = new HandlerThread("Playback");
		mPlaybackHandlerThread.start();
		mPlaybackHandler = new Handler(mPlaybackHandlerThread.getLooper());
	}

	public void start()
	{
		if( mAudioTrack != null )
		{
			// Zeroing mStartTimeMS makes the next received chunk open a fresh timing window.
			mIsPlaying = true;
			mStartTimeMS = 0;
			mFrameCount = 0;
			mCalculateCount = 0;

			log4j.debug("Start to play audio: raw data; State = " + mAudioTrack.getPlayState());
			if( mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING )
			{
				mAudioTrack.play();
			}

			if( mRawDataFrom != null )
			{
				mRawDataFrom.start();
			}

			playAudioBackground();
		}
	}

	/**
	 * Clearing mIsPlaying first lets the loop exit at its next check. After this, start() does
	 * nothing because mAudioTrack is null, so the object cannot be restarted.
	 */
	public synchronized void stop()
	{
		try
		{
			mIsPlaying = false;

			log4j.debug("------a, release mRawDataFrom" );
			if (mRawDataFrom != null)
			{
				mRawDataFrom.stop();
			}

			log4j.debug("------a, stop RawDataPlayer start ");
			RawDataProviderManager.getInstance().unregisterAudioDataReceiveListener(this);

			log4j.debug("------a, stop mListMirrorFrames start ");
			if( mListMirrorFrames != null )
			{
				mListMirrorFrames.clear();
			}

			if( mAudioTrack != null )
			{
				log4j.debug("------a, stop mAudioTrack start ");
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}

			log4j.debug("------a, stop mPlaybackHandlerThread start ");
			if( mPlaybackHandlerThread != null )
			{
				// Interrupting wakes the loop out of Thread.sleep; the swallowed exception returns
				// it to the mIsPlaying check, which is now false.
				mPlaybackHandlerThread.interrupt();
				mPlaybackHandlerThread = null;
				mPlaybackHandler.getLooper().quit();
			}
		}
		catch (Exception e)
		{
			log4j.error("stop, release error" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Unlike stop(), this only ends the loop and releases the track; the listener stays registered
	 * and the Playback looper is not quit.
	 */
	public void release()
	{
		mIsPlaying = false;
		if( mAudioTrack != null )
		{
			try
			{
				mAudioTrack.release();
				mAudioTrack = null;
			}
			catch (Exception e)
			{
				log4j.debug("mAudioTrack, release error");
			}
		}
	}

	public String getCurrentTime()
	{
		Date date = new Date();
		// Hyphens in the time part keep the result usable in the file name saveToCache builds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
		String result = sdf.format(date);
		return result;
	}


	// 保存到缓存目录
	public void saveToCache()
	{
		try
		{
			if( mContext != null )
			{
				String fileName = "audio_" + getCurrentTime() + ".raw";	// 生成唯一文件名
				getCurrentTime();

				File cacheDir = mContext.getCacheDir();
				File file = new File(cacheDir, fileName);

				// 写入文件
				FileOutputStream fos = new FileOutputStream(file);
				for( byte[] data : mListBytes )
				{
					fos.write(data);
				}
				fos.close();

				log4j.debug("音频字节流已保存到缓存文件：" + file.getAbsolutePath());
			}
			else
			{
				log4j.debug("音频字节流已保存到缓存文件：mContext is null");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Maps queue length to a speed. Band limits scale with mBasePercent and each has a floor. With
	 * mBasePercent 1: up to 3 queued chunks is the low band, 4 to 10 gives 1.1, 11 to 20 gives
	 * 1.2, 21 to 30 gives 1.3, 31 to 60 gives 1.5, 61 to 120 gives 1.8, and more gives 2.0. Inside
	 * a band the speed only rises. The one step down is to 1.0 in the low band, once fewer than
	 * max(min(int(base*1.5),3),1) chunks remain: 1 (an empty queue) at base 1, 3 at base 2.
	 */
	private void CheckAndChangeAudioTrackSpeed()
	{
		if (mAudioTrack == null)
		{
			return;
		}

		if (mListMirrorFrames == null)
		{
			return;
		}

		if( mFrameCount < COLLECT_INFO_FRAME_COUNT )	//刚开始 帧数据不够时，不调整播放速度
		{
			return;
		}

		int size = mListMirrorFrames.size();
		try
		{
			if (size <= Math.max(mBasePercent * 3f, 1f))
			{
				//缓存消耗完 进入缓存状态, 减缓
				if (mCurrentSpeed > 1.f && size < Math.max(Math.min((int) (mBasePercent * 3 / 2f), 3), 1) )
				{
					PlaybackParams params = new PlaybackParams();
					params.setSpeed(1.f);
					mAudioTrack.setPlaybackParams(params);
					mCurrentSpeed = 1.f;
				}
			}
			else if (size <= Math.max(mBasePercent * 10f, 3f))
			{
				//轻微数据太多了, 根据情况加速
				if (mCurrentSpeed < 1.1f)
				{
					PlaybackParams params = new PlaybackParams();
					params.setSpeed(1.1f);
					mAudioTrack.setPlaybackParams(params);
					mCurrentSpeed = 1.1f;
				}
			}
			else if (size <= Math.max(mBasePercent * 20f, 5f))
			{
				//数据有点多了, 根据情况加速
				//记录有点久了, 积压了, 继续加速
				if (mCurrentSpeed < 1.2f)
				{
					PlaybackParams params = new PlaybackParams();
					params.setSpeed(1.2f);
					mAudioTrack.setPlaybackParams(params);
					mCurrentSpeed = 1.2f;
				}
			}
			else if (size <= Math.max(mBasePercent * 30f, 10f))
			{
				//数据有点多了, 根据情况加速
				//记录有点久了, 积压了, 继续加速
				if (mCurrentSpeed < 1.3f)
				{
					PlaybackParams params = new PlaybackParams();
					params.setSpeed(1.3f);
					mAudioTrack.setPlaybackParams(params);
					mCurrentSpeed = 1.3f;
				}
			}
			else if (size <= Math.max(mBasePercent * 60f, 15f))
			{
				//数据有点多了, 根据情况加速
				//记录有点久了, 积压了, 继续加速
				if (mCurrentSpeed < 1.5f)
				{
					PlaybackParams params = new PlaybackParams();
					params.setSpeed(1.5f);
					mAudioTrack.setPlaybackParams(params);
					mCurrentSpeed = 1.5f;
				}
			}
			else if (size <= Math.max(mBasePercent * 120f, 25f))
			{
				//数据多了, 继续加速
				if (mCurrentSpeed < 1.8f)
				{
					PlaybackParams params = new PlaybackParams();
					params.setSpeed(1.8f);
					mAudioTrack.setPlaybackParams(params);
					mCurrentSpeed = 1.8f;
				}
			}
			else
			{
				//消耗有些慢了, 进行加速
				if (mCurrentSpeed < 2.f)
				{
					PlaybackParams params = new PlaybackParams();
					params.setSpeed(2.f);
					mAudioTrack.setPlaybackParams(params);
					mCurrentSpeed = 2.f;
				}
			}
		}
		catch (Exception ex)
		{
			// setPlaybackParams can throw for a speed the track rejects; mCurrentSpeed is assigned
			// after the call, so it keeps the old value.
			log4j.error("CheckAndChangeAudioTrackSpeed mCurrentSpeed = " + mCurrentSpeed + "; Size = " + size + "; " + "Exception = " + ex);
		}
	}

	public void playAudioBackground()
	{
		// The loop holds the Playback thread until mIsPlaying is false; the 10 ms sleep after each
		// drain keeps it from spinning on an empty queue.
		mPlaybackHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				while (mIsPlaying)
				{
					try
					{
						while( mListMirrorFrames != null && mListMirrorFrames.size() > 0 )
						{
							// While mIsTestingForSpeed is set, playback holds until 200 chunks are
							// queued, then clears the flag for good.
							if( mIsTestingForSpeed && mListMirrorFrames.size() < 200 )
							{
								continue;
							}
							else
							{
								mIsTestingForSpeed = false;
							}

							byte[] bytes = mListMirrorFrames.poll();
							if( bytes != null && bytes.length > 0 )
							{
								// Captures played chunks while mIsAddTestingData is set; after the
								// 601st they are written to one cache file and capture stops.
								if( mIsAddTestingData )
								{
									mListBytes.add(bytes);

									if( mListBytes.size() > 600 )
									{
										mIsAddTestingData = false;
										saveToCache();		//保存数据到文件
										mListBytes.clear();
									}
								}

								// Holding the player's lock across the null check and the write
								// keeps stop() from releasing the track between them. break leaves
								// only the drain loop; the outer loop ends at its next mIsPlaying
								// check.
								synchronized (RawDataPlayer.this)
								{
								if( mAudioTrack == null )
								{
									break;
								}
								if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								{
									mAudioTrack.getPlaybackParams().getSpeed();
								}

								ByteBuffer buffer = ByteBuffer.wrap(bytes);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								{
									// Speed is re-evaluated before every write, from the queue
									// length after this chunk was polled.
									CheckAndChangeAudioTrackSpeed();
								}

								if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
								{
									// WRITE_BLOCKING returns only when all bytes are accepted, so
									// the track's consumption rate paces the loop.
									mAudioTrack.write(buffer, bytes.length, AudioTrack.WRITE_BLOCKING);
								}
								else
								{
									mAudioTrack.write(bytes, 0, bytes.length);
								}
								}
							}
						}

						Thread.sleep(10);
					}
					catch (Exception e)
					{
					}
				}
			}
		});
	}

	/**
	 * The arrival rate is measured over each run of 10 received chunks, and speed changes begin
	 * only after 100 chunks.
	 */
	static final long COLLECT_INFO_FRAME_COUNT = 100;
	static final long CALCULATE_FRAME_COUNT = 10;
	long mStartTimeMS = 0;
	long mFrameCount = 0;
	long mCalculateCount = 0;
	/**
	 * Filled on the thread that reports chunks and drained on the Playback thread; the concurrent
	 * queue needs no extra lock for that hand-off.
	 */
	ConcurrentLinkedQueue<byte[]> mListMirrorFrames = new ConcurrentLinkedQueue<>();
	volatile boolean mIsPlaying = false;
	float mCurrentSpeed = 1.f;
	/**
	 * Running mean of the arrival rate as a fraction of 25 chunks per second, clamped to 0.1 to 3
	 * and starting at 1.
	 */
	float mBasePercent = 1.f;
	boolean mIsAddTestingData = false;
	boolean mIsTestingForSpeed = false;
	/**
	 * Every 10th chunk closes a window: 10 chunks in 400 ms give fps 10*1000/400 = 25 and
	 * currentPercent 1. The base becomes (base*count + current)/(count+1); base 1 after 4 windows
	 * plus a window of 0.5 gives 4.5/5 = 0.9. A window of 0 ms, or of 3000 ms or more, is skipped
	 * but still restarts the timer. From the 21st counted window, a window over twice or under
	 * half the base reports unstable network.
	 */
	@Override
	public void onAudioDataReceived( byte[] bytes )
	{
		if( mListMirrorFrames == null )
		{
			return;
		}

		if( mIsPlaying )
		{
			// Chunks received before start() leave mStartTimeMS at 0, so their first window is
			// timed from the epoch and is skipped as too long.
			if( mStartTimeMS == 0 )
			{
				mStartTimeMS = System.currentTimeMillis();
				mFrameCount = 0;
				mCalculateCount = 0;
			}
		}

		mFrameCount++;

		//计算平均每秒音频帧率
		if( mFrameCount % CALCULATE_FRAME_COUNT == 0)
		{
			long endTimeMS = System.currentTimeMillis();
			double diff = endTimeMS - mStartTimeMS;
			mStartTimeMS = endTimeMS;

			//相差3秒以上或者消耗的时间是0 就直接丢掉处理
			if( diff > 0 && diff < 3000 )
			{
				double fps = CALCULATE_FRAME_COUNT * 1000 / diff;
				// 相对于每秒25帧的比例
				double currentPercent = fps / 25d;

				//平均 FPS 计算
				double allPercent = mBasePercent * mCalculateCount;
				double averagePercent = (allPercent + currentPercent) / (mCalculateCount + 1);
				mCalculateCount++;

				if( mCalculateCount > 20 )
				{
					double diffPersentage = currentPercent / mBasePercent;

					if( diffPersentage > 2d || diffPersentage < 0.5d )
					{
						InternetSpeedMonitor.getInstance().reportUnstableNetwork();
					}
				}

				if( averagePercent < 0.1d )
				{
					averagePercent = 0.1d;
				}
				else if( averagePercent > 3d )
				{
					averagePercent = 3d;
				}

				mBasePercent = (float) averagePercent;
			}
		}

		mListMirrorFrames.offer(bytes);
	}
}
