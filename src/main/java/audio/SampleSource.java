/*
 * Read access to audio samples by index, plus frame count, channel count and an envelope.
 */
package audio;

public interface SampleSource {

	double sampleAt(int idx);
	int getFrameCount();
	double getEnvelope(int frameIndex, double seconds);
	int getChannelCount();
}
