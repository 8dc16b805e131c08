/*
 * Converts DeviceType2 to its ordinal for storage and back through fromValue.
 */
package app.cloud2;

public class DeviceTypeConverter {
    public static int toInt(DeviceType2 type) {
        return type.ordinal();
    }

    public static DeviceType2 fromInt(int value) {
        return DeviceType2.fromValue(value);
    }
}
