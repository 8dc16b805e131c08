/*
 * Holds one device record. id is the row id and is left out of Gson, while key, name and type are
 * exposed. Equality and hash code use key alone, so key must be set before devices are compared or
 * hashed.
 */
package app.cloud2;

import com.google.gson.annotations.Expose;

public class Device2 {
    private int id;
    @Expose private String key;
    @Expose private String name;
    @Expose private DeviceType2 type;


    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public DeviceType2 getType() {
        return type;
    }


    public void setId(int id) {
        this.id = id;
    }

    /**
     * Devices with the same key are equal whatever their id, name or type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Device2 device = (Device2) o;
        return key.equals(device.key);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(DeviceType2 type) {
        this.type = type;
    }


    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Device{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", key='" + key + '\'' +
                ", type=" + type +
                '}';
    }
}
