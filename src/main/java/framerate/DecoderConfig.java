package framerate;

import java.util.List;

/**
 * Frame rate for one MIME type, refined per sender brand and model.
 */
public class DecoderConfig {
    private String mimeType;
    private int frameRate;
    private List<BrandConfig> brandConfigs;

    public String getMimeType() {
        return mimeType;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public List<BrandConfig> getBrandConfigs() {
        return brandConfigs;
    }
}
