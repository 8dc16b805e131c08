/*
 * Base for sample sources that holds the frame and channel counts subclasses set, starts with one
 * channel and reports a constant envelope of 1.0.
 */
package audio;

public abstract class BaseAudioSource implements SampleSource {
  protected int frameCount;

  protected int channelCount = 1;

  private double sampleRate;

  public BaseAudioSource() {
    this.sampleRate = 44100.0;
  }

  @Override
  public int getFrameCount() {
    return frameCount;
  }

  @Override
  public double getEnvelope(int i, double d) {
    return 1.0;
  }

  @Override
  public int getChannelCount() {
    return channelCount;
  }
}
