/*
 * Declares storing one Device2 row and reading every stored device.
 */
package app.cloud2;

import java.util.List;

public interface DeviceDao {
    void insert(Device2 device);

    List<Device2> getAll();
}
