package framerate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Top level of the frame-rate config (asset frameRateConfig_v4.json): the frame rate for one sender
 * client type (ScreenMirrorProto.ClientType number), refined per decoder model prefix.
 */
public class ClientTypeConfig {
    private int clientType;
    private int frameRate;
    private List<ModelConfig> modelConfigs;

    /**
     * Parses the whole config, a JSON array of client type entries.
     */
    public static List<ClientTypeConfig> parse(String json) {
        return new Gson().fromJson(json, new TypeToken<List<ClientTypeConfig>>() {}.getType());
    }

    public int getClientType() {
        return clientType;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public List<ModelConfig> getModelConfigs() {
        return modelConfigs;
    }
}
