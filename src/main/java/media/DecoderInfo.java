package media;

/**
 * Name of the video decoder last made by CodecFactory, reported with the mirror duration.
 */
public class DecoderInfo {
    private static volatile String name = "";

    public static String getName() {
        return name;
    }

    public static void setName(String decoderName) {
        name = decoderName == null ? "" : decoderName;
    }
}
