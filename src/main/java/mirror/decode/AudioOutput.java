/*
 * Holds one process-wide AudioTrack for streamed 16-bit mono PCM at 44100 Hz, which the private
 * constructor builds when the class loads. Callers reach it through getInstance.
 */
package mirror.decode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioOutput {
	private LinkedBlockingQueue<byte[]> queue;
	private AtomicBoolean playing;
	private AudioTrack track;
	/**
	 * Created eagerly, so the track is set up as soon as the class is first used.
	 */
	private static AudioOutput instance = new AudioOutput();
	private int minBufferSize;
	
	private AudioOutput() {
		queue = new LinkedBlockingQueue<byte[]>();
		playing = new AtomicBoolean(false);
		init();
	}
	
	public static AudioOutput getInstance() {
		return instance;
	}
	
	/**
	 * A failure is only printed, so track may stay null after a failed first call.
	 */
	public void init() {
		try {
			minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
			track.setVolume(1.0f);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
