package framerate;

import java.util.List;

/**
 * Frame rate for one decoder name, refined per MIME type.
 */
public class FuzzyDecoderConfig {
    private String decoderName;
    private int frameRate;
    private List<DecoderConfig> decoderConfigs;

    public String getDecoderName() {
        return decoderName;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public List<DecoderConfig> getDecoderConfigs() {
        return decoderConfigs;
    }
}
