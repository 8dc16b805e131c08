/*
 * Contract for inserting, deleting, updating and listing stored devices.
 */
package com.obtazo.swiftlink.mirror.tv.database;

import java.util.List;

public interface DeviceDao {

    void insert(Device device);

    void delete(Device device);

    void update(Device device);

    List<Device> getAllDevices();
}
