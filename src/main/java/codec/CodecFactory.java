package codec;

import java.util.ArrayList;

/**
 * The video decoders of this device. LogManager records each AVC decoder it finds while it builds
 * the device info; the codec setting lists the recorded names.
 */
public class CodecFactory {

    private static final ArrayList<String> codecNames = new ArrayList<>();

    /**
     * Device info is built more than once, so a name already recorded is not added again.
     */
    public static synchronized void recordDecoder(String name) {
        if (name != null && !codecNames.contains(name)) {
            codecNames.add(name);
        }
    }

    /**
     * A copy, in the order the decoders were recorded.
     */
    public static synchronized ArrayList<String> getCodecNames() {
        return new ArrayList<>(codecNames);
    }
}
