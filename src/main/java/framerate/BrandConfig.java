package framerate;

/**
 * Frame rate for one sender brand and model.
 */
public class BrandConfig {
    private String brand;
    private String model;
    private int frameRate;

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
