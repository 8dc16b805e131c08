/*
 * Plays PCM audio frames received from FrameDispatcher through an Android AudioTrack. onAudioData
 * runs on the dispatching thread, measures the arrival rate and queues each frame in pendingData.
 * The loop posted by startPlaybackLoop runs on a dedicated HandlerThread, polls that queue,
 * converts float samples to 16-bit or swaps big-endian 16-bit bytes, and writes the result to the
 * track. Between writes, adjustPlaybackSpeed raises the track speed as the queue grows so a
 * backlog drains. Construction registers the listener, startPlayback sets playing and starts the
 * loop, and stopPlayback clears the flag and tears everything down.
 */
package app.audio.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.HandlerThread;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

import app.util.NetworkSpeedMonitor;

/**
 * 音频播放
 * @Description: RawDataPlayer
 */
public class RawDataPlayer implements AudioFrameListener{
	private static final Logger logger = Logger.getLogger(RawDataPlayer.class.getSimpleName());
	private AudioTrack audioTrack = null;
	private AudioFormatInfo formatInfo = null;
	private HandlerThread playbackThread = null;
	private Handler handler = null;

	private ArrayList<byte[]> frames = new ArrayList<byte[]>();
	private int minBufferSize = 0;

	private boolean bigEndian = false;
	private PlaybackController controller = null;
	/**
	 * Time of the last frame-rate sample; zero means timing restarts on the next frame that
	 * arrives while playing.
	 */
	long lastFrameTime = 0;
	/**
	 * Frames received since timing restarted; every tenth frame takes a rate sample, and speed
	 * adjustment waits until 100 have arrived.
	 */
	long frameCount = 0;
	/**
	 * Number of rate samples averaged into frameRate.
	 */
	long speedSampleCount = 0;

	/**
	 * Filled by onAudioData on the dispatching thread and drained by the playback thread, so it
	 * must be a concurrent queue.
	 */
	ConcurrentLinkedQueue<byte[]> pendingData = new ConcurrentLinkedQueue<byte[]>();
	/**
	 * 是否正在播放
	 */
	volatile boolean playing = false;
	/**
	 * 音频播放的速度
	 */
	float playbackSpeed = 1.0f;
	/**
	 * 音频数据发送的速度(每秒几帧)
	 */
	float frameRate = 1.0f;
	/**
	 * 是否处于录制过程中 测试用
	 */
	boolean recording = false;
	/**
	 * 正在缓冲
	 */
	boolean buffering = false;
	/**
	 * 是否暂停
	 */
	boolean paused = false;
	/**
	 * 音频字节流PCM类型，4为float，2为16位方式char
	 */
	private int pcmEncoding;
	private Context context;

	public RawDataPlayer(AudioFormatInfo formatInfo, AudioTrack audioTrack, Context context) {
		this(formatInfo, audioTrack,context, new DefaultPlaybackController(), AudioFormat.ENCODING_PCM_16BIT, false);
	}

	public RawDataPlayer(AudioFormatInfo formatInfo, AudioTrack audioTrack, Context context, int pcmEncoding, boolean isBigEndian) {
		this(formatInfo, audioTrack,context, new DefaultPlaybackController(), pcmEncoding, isBigEndian);
	}

	public RawDataPlayer(AudioFormatInfo formatInfo, AudioTrack audioTrack, Context context, PlaybackController controller, int pcmEncoding, boolean isBigEndian) {
		// Registering here means frames are queued as soon as the player exists, even before
		// startPlayback.
		FrameDispatcher.getInstance().register(this);
		this.formatInfo = formatInfo;
		this.audioTrack = audioTrack;
		this.context = context;

		this.controller = controller;
		bigEndian = isBigEndian;
		this.pcmEncoding = pcmEncoding;
		// A channel count of 1 maps to mono; any other value maps to stereo.
		minBufferSize = AudioTrack.getMinBufferSize(formatInfo.getSampleRate(), formatInfo.getChannel() == 1 ?
				AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, pcmEncoding);
		// The loop posted in startPlaybackLoop runs on this thread's Looper through the handler.
		playbackThread = new HandlerThread("Playback");
		playbackThread.start();
		handler = new Handler(playbackThread.getLooper());
	}
	/**
	 * 根据缓冲区的音频帧数来判断播放的倍速：1为正常播放速度，大于1是加速，小于1是减速
	 * @Description: adjustPlaybackSpeed
	 */
	private void adjustPlaybackSpeed() {
		if (audioTrack != null && pendingData != null) {
			// 前100帧不调整速度
			if (frameCount < 100){
				return ;
			}
			int size = pendingData.size();// 缓冲区帧数
			try {
				// With frameRate 1.0 (about 25 frames per second) the bands are: up to 3 frames
				// normal, up to 10 at 1.1, up to 20 at 1.2, up to 30 at 1.3, up to 60 at 1.5, up
				// to 120 at 1.8, and beyond that 2.0.
				if (size <= Math.max(frameRate * 3.0f, 1.0f))
				{
					// Speed returns to 1.0 only here; with frameRate 1.0 the limit is max(min(1,
					// 3), 1) = 1, so the queue must be empty, while with frameRate 3.0 the limit
					// is min(4, 3) = 3.
					if (playbackSpeed > 1.0f && size < Math.max(Math.min((int) (frameRate * 3.0f / 2.0f), 3), 1)) // 缓冲区帧数较少时，恢复正常速度
					{
						PlaybackParams p = new PlaybackParams();
						p.setSpeed(1.0f);
						audioTrack.setPlaybackParams(p);
						playbackSpeed = 1.0f;
					}
				}
				/**
				 * 缓冲区音频帧比较多，需要加速吞吐，老化缓冲区的内容
				 */
				else if (size <= Math.max(frameRate * 10.0f, 3.0f)) {
					// The higher bands only raise the speed; a track already at this speed or
					// faster keeps its speed until the queue falls into the lowest band.
					if (!(playbackSpeed < 1.1f)) {
						return ;
					}
					PlaybackParams p = new PlaybackParams();
					p.setSpeed(1.1f);
					audioTrack.setPlaybackParams(p);
					playbackSpeed = 1.1f;
				} else if (size <= Math.max(frameRate * 20.0f, 5.0f)) {
					if (!(playbackSpeed < 1.2f)) {
						return;
					}
					PlaybackParams p = new PlaybackParams();
					p.setSpeed(1.2f);
					audioTrack.setPlaybackParams(p);
					playbackSpeed = 1.2f;
				} else if (size <= Math.max(frameRate * 30.0f, 10.0f)) {
					if (!(playbackSpeed < 1.3f)) {
						return ;
					}
					PlaybackParams p = new PlaybackParams();
					p.setSpeed(1.3f);
					audioTrack.setPlaybackParams(p);
					playbackSpeed = 1.3f;
				} else if (size <= Math.max(frameRate * 60.0f, 15.0f)) {
					if (!(playbackSpeed < 1.5f)) {
						return ;
					}
					PlaybackParams p = new PlaybackParams();
					p.setSpeed(1.5f);
					audioTrack.setPlaybackParams(p);
					playbackSpeed = 1.5f;
				} else if (size <= Math.max(frameRate * 120.0f, 25.0f)) {
					if (!(playbackSpeed < 1.8f)) {
						return;
					}
					PlaybackParams p = new PlaybackParams();
					p.setSpeed(1.8f);
					audioTrack.setPlaybackParams(p);
					playbackSpeed = 1.8f;
				}
				else {
					if (playbackSpeed < 2.0f) {
						PlaybackParams p = new PlaybackParams();
						p.setSpeed(2.0f);
						audioTrack.setPlaybackParams(p);
						playbackSpeed = 2.0f;
					}
					return;
				}

			} catch (Exception e) {
				// playbackSpeed is assigned after setPlaybackParams, so when that call throws, the
				// field keeps its previous value.
				logger.error("CheckAndChangeAudioTrackSpeed mCurrentSpeed = " + playbackSpeed + "; Size = " + size + "; Exception = " + e);
				return;
			}
		}
	}

	/**
	 * 交换每两个字节的顺序，长度为奇数时原样返回
	 * @Description: swapBytes
	 */
	public static byte[] swapBytes(byte[] abs) {
		// Odd-length input comes back as the same array instance. Even-length input yields a new
		// array, so {1, 2, 3, 4} becomes {2, 1, 4, 3}, reversing the byte order of each 16-bit
		// sample.
		if (abs.length % 2 != 0) {
			return abs;
		} else {
			byte[] swapped = new byte[abs.length];
			for (int i = 0; i < abs.length; i += 2) {
				swapped[i] = abs[i + 1];
				swapped[i + 1] = abs[i];
			}
			return swapped;
		}
	}


	/**
	 * Reads 4-byte floats (big-endian when bigEndian is set, otherwise native order), clamps them to -1..1 and scales by 32767, so 0.5 becomes
	 * 16383. Trailing bytes beyond a multiple of 4 are dropped.
	 */
	private ByteBuffer floatToPcm16(byte[]abs) {
		ByteBuffer floatBuffer = ByteBuffer.wrap(abs);
		floatBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.nativeOrder());

		int numSamples = abs.length / 4;
		ByteBuffer pcm = ByteBuffer.allocate(numSamples * 2);
		pcm.order(ByteOrder.nativeOrder());

		for (int i = 0; i < numSamples; i++) {
			float sample = floatBuffer.getFloat();
			if(sample > 1.0f){
				sample = 1.0f;
			}
			else if(sample<-1.0f){
				sample = -1.0f;
			}
			short pcmSample = (short) (sample * Short.MAX_VALUE);
			pcm.putShort(pcmSample);
		}
		// flip moves the position back to zero and sets the limit to the bytes written, so the
		// write reads the converted samples from the start.
		pcm.flip();
		return pcm;
	}

	private ByteBuffer toBuffer(byte[] data){
		// Any encoding other than 16-bit PCM is treated as 4-byte float and converted; 16-bit data
		// is wrapped without copying.
		if(pcmEncoding==AudioFormat.ENCODING_PCM_16BIT){
			return ByteBuffer.wrap(data);
		}
		else {
			return floatToPcm16(data);
		}
	}


	@Override
	public void onAudioData(byte[] audioBytes) {

		if (null != pendingData) {
			// startPlayback zeroes lastFrameTime, so the first frame after it restarts timing;
			// frames that arrive while not playing are still counted and queued.
			if (playing && lastFrameTime == 0) {
				lastFrameTime = System.currentTimeMillis();
				frameCount = 0;
				speedSampleCount = 0;
			}
			// 计算音频帧率
			if ((++frameCount%10)==0) {
				long now = System.currentTimeMillis();
				double duration = now - lastFrameTime;
				lastFrameTime = now;
				if (duration > 0 && duration < 3000) // 间隔过长时不予理会
				{
					// Normalised so that 1.0 means 25 frames per second: ten frames in 400 ms give
					// 10000 / 400 / 25 = 1.0, and ten frames in 200 ms give 2.0.
					double calculatedFrameRate = 10000.0 / duration / 25; // 以每秒25帧为基准归一化
					// Running mean over all samples: with frameRate 1.0 after 4 samples and a new
					// sample of 2.0, it becomes (1.0 * 4 + 2.0) / 5 = 1.2, then it is clamped to
					// 0.1..3.0 below.
					double oldFrameRate = (frameRate * speedSampleCount + calculatedFrameRate) / (speedSampleCount + 1);
					speedSampleCount++;
					if (speedSampleCount > 20) // 帧率变化较大时通知
					{
						// After more than 20 samples, a new sample above twice or below half the
						// stored average notifies the network speed listeners.
						double temp = calculatedFrameRate / frameRate;
						if (temp > 2.0 || temp < 0.5) {
							NetworkSpeedMonitor.getInstance().notifyListeners();
						}
					}
					if (oldFrameRate < 0.1) {
						frameRate = 0.1f;
					} else if (oldFrameRate > 3.0) {
						frameRate = 3.0f;
					} else {
						frameRate = (float) oldFrameRate;
					}
				}
			}
			pendingData.offer(audioBytes);
		}
	}



	public String timestampString() {
		Date date = new Date();
		// The time part uses hyphens instead of colons, so the string can be used in the file name
		// that saveToCache builds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
		String dataformat = sdf.format(date);
		return dataformat;
	}

	public void startPlaybackLoop() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// playing is volatile, so clearing it in stopPlayback or releaseAudioTrack ends
				// this loop once the inner drain finishes.
				while (playing) {
					try {
						while (null != pendingData && pendingData.size() > 0) {
							if (buffering) {
								if (pendingData.size() < 200) // 小于200个包时继续等待
								{
									continue;
								}
							}
							buffering = false;
							byte[] data;
							// Big-endian 16-bit data is swapped here; big-endian float data is
							// handled by the buffer order in floatToPcm16.
							if (bigEndian && pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
								data = swapBytes(pendingData.poll());
							} else {
								data = pendingData.poll();
							}
							// 跳过空数据
							if (null == data || data.length <= 0) {
								continue;
							}
							// 录音测试用
							if (recording) {
								frames.add(data);
								// Recording stops at 601 frames, writes them to a file and empties
								// the list.
								if (frames.size() > 600)
								{
									recording = false;
									saveToCache();
									frames.clear();
								}
							}

							float speed = audioTrack.getPlaybackParams().getSpeed();
							ByteBuffer buffer = toBuffer(data);
							adjustPlaybackSpeed();
							// While paused, frames are still polled and then dropped, so the queue
							// does not build up during the pause.
							if(!paused){
								// WRITE_BLOCKING holds this thread until the track accepts the
								// data, which paces the loop to playback; capacity equals the byte
								// count for both buffer kinds.
								audioTrack.write(buffer, buffer.capacity(), AudioTrack.WRITE_BLOCKING);
							}
						}
						// Exceptions from any step are swallowed here and the loop keeps running
						// while playing is true.
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
			}
		});
	}



	public void releaseAudioTrack() {
		// Clearing playing first stops the playback loop; unlike stopPlayback, this leaves the
		// dispatcher registration, the queue and the HandlerThread in place.
		playing = false;
		if (null != audioTrack) {
			try {
				audioTrack.release();
				audioTrack = null;
			} catch (Exception e) {
				logger.debug("mAudioTrack, release error");
			}
		}
	}



	public void saveToCache() {
		try {
			if (context != null) {
				// The file is named audio_ plus the current timestamp and .raw, and it is placed
				// in the external cache directory.
				String fileName = "audio_" + timestampString() + ".raw";
				String filename = timestampString();
				// 写入缓存目录
				File externalCacheDir = context.getExternalCacheDir();
				// Frames are written in arrival order, already byte-swapped when bigEndian is set for 16-bit data.
				File file = new File(externalCacheDir, fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				try {
					for(byte[] frame : frames) {
						fileOutputStream.write(frame);
					}
				} finally {
					fileOutputStream.close();
				}
				logger.debug("音频字节流已保存到缓存文件：" + file.getAbsolutePath());
			}  else {
				logger.debug("音频字节流已保存到缓存文件：" + "mContext is null");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否暂停
	 * @Description: setPaused
	 */
	public void setPaused(boolean pause)
	{
		logger.info("setAudioIsPaused:"+pause);
		// This only gates writes in the playback loop; the track keeps its play state.
		paused = pause;
	}


	public void startPlayback() {
		if (null != audioTrack) {
			// Resetting the counters makes onAudioData restart frame-rate timing and holds off
			// speed adjustment for another 100 frames.
			playing = true;
			lastFrameTime = 0;
			frameCount = 0;
			speedSampleCount = 0;
			logger.debug("Start to play audio: raw data; State = " + audioTrack.getPlayState() + "; IsBigEndian = " + bigEndian);
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.play();
			}
			if(controller!=null){
				controller.start();
			}
			startPlaybackLoop();
		}
	}

	public synchronized void stopPlayback() {
		try {
			// Steps run in order: clear the loop flag, stop the controller, unregister so no new
			// frames arrive, clear the queue, stop and release the track, then end the thread. An
			// exception skips the remaining steps.
			playing = false;
			logger.debug("------a, release mRawDataFrom");
			if (controller!=null) {
				controller.stop();
			}

			logger.debug("------a, stop RawDataPlayer start ");
			FrameDispatcher.getInstance().unregister(this);

			logger.debug("------a, stop mListMirrorFrames start ");
			if (null != pendingData) {
				pendingData.clear();
			}

			if (null != audioTrack) {
				logger.debug("------a, stop mAudioTrack start ");
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}

			logger.debug("------a, stop mPlaybackHandlerThread start ");

			if (null != playbackThread) {
				// interrupt wakes the loop from Thread.sleep so it sees that playing is false, and
				// quitting the looper then lets the thread finish.
				playbackThread.interrupt();
				playbackThread = null;
				handler.getLooper().quit();
			}

		} catch (Exception e) {
			logger.error("stop, release error" + e);
			e.printStackTrace();
		}

	}

}
