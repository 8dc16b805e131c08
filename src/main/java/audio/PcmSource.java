/*
 * Holds interleaved 16-bit samples in one array sized frames times channels. The constructors
 * allocate that array, copySamples and append fill it by frame, and sampleAt converts one entry to
 * a double.
 */
package audio;

public class PcmSource extends BaseAudioSource {

	private short[] samples;

	public PcmSource(short[] samples) {
		this(samples.length, 1);
		append(samples);
	}

	public PcmSource(int frameCount, int channelCount) {
		allocate(frameCount, channelCount);
	}

	@Override
	public double sampleAt(int idx) {
		return app.timing.Conversions.shortToDouble(samples[idx]);
	}

	public void allocate(int frameCount, int channelCount) {
		samples = new short[frameCount * channelCount];
		this.frameCount = frameCount;
		this.channelCount = channelCount;
	}

	public void copySamples(int frameIndex, short[] array, int index, int frameIcount) {
		// Both the target offset and the length scale by channelCount: with 2 channels, frame 3
		// starts at index 6.
		System.arraycopy(array, index, samples, frameIndex * channelCount, frameIcount * channelCount);
	}

	public void append(short[] values) {
		copySamples(0, values, 0, values.length / channelCount);
	}
}
