package app.cloud2;

/**
 * Kind of a paired device. Stored by its ordinal (DeviceTypeConverter) and sent as an int by the
 * pairing clients, so the order of the constants is part of those formats.
 */
public enum DeviceType2 {
    Android,
    IOS,
    MAC,
    PC;

    /** An int outside the constants gives Android. */
    public static DeviceType2 fromValue(int value) {
        if (value >= 0 && value < values().length) {
            return values()[value];
        }
        return Android;
    }
}
