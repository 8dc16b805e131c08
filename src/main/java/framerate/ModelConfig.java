package framerate;

import java.util.List;

/**
 * Frame rate for decoders whose name starts with model, refined per decoder name.
 */
public class ModelConfig {
    private String model;
    private int frameRate;
    private List<FuzzyDecoderConfig> fuzzyDecoderConfigs;

    public String getModel() {
        return model;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public List<FuzzyDecoderConfig> getFuzzyDecoderConfigs() {
        return fuzzyDecoderConfigs;
    }
}
