/*
 * Converts device types to and from the integer stored by the database.
 */
package com.obtazo.swiftlink.mirror.tv.database;

public class TypeConverters {

    public static int deviceTypeToInt(DeviceType type) {
        // Stores the enum's declaration position, so reordering DeviceType constants changes
        // stored meaning.
        return type.ordinal();
    }

    public static DeviceType intToDeviceType(int value) {
        return DeviceType.fromValue(value);
    }
}
