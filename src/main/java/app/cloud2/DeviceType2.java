package app.cloud2;

/**
 * The platform of a paired phone. A device row stores it as its ordinal (DeviceTypeConverter),
 * and pairing requests send that same number.
 */
public enum DeviceType2 {
    Android,
    IOS;

    /**
     * The constant whose ordinal is value; Android for a number out of range.
     */
    public static DeviceType2 fromValue(int value) {
        DeviceType2[] types = values();
        return value >= 0 && value < types.length ? types[value] : Android;
    }
}
