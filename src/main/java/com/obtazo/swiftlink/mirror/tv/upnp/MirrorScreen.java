/*
 * Publishes the screen-mirroring connection details as a UPnP service. Its one action,
 * getConnectionInfo, returns the ConnectionInfo held by the MirrorManager singleton. jUPnP then
 * fills each output argument by calling the getter named in the annotation on that returned
 * object. The getters on this class also re-read that info on every call and fall back to fixed
 * values when it is null. Port falls back to 6001 and Type to TV, the same as their state variable
 * defaults. A pairing request is passed to AlbumDeviceManager once its name and id pass a check.
 */
package com.obtazo.swiftlink.mirror.tv.upnp;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import app.cloud2.DeviceType2;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;

@UpnpService(
        serviceId = @UpnpServiceId("MirrorScreen"),
        serviceType = @UpnpServiceType(value = "MirrorScreen")
)
@UpnpStateVariables({
        // Each variable supplies the UPnP type of the output argument with the same name, and none
        // of them is evented.
        @UpnpStateVariable(name = "Ip", datatype = "string", defaultValue = "127.0.0.1", sendEvents = false),
        @UpnpStateVariable(name = "Ssid", datatype = "string", defaultValue = "1001TVs", sendEvents = false),
        @UpnpStateVariable(name = "Port", datatype = "int", defaultValue = "6001", sendEvents = false),
        @UpnpStateVariable(name = "Name", datatype = "string", defaultValue = "", sendEvents = false),
        @UpnpStateVariable(name = "Version", datatype = "string", defaultValue = "", sendEvents = false),
        @UpnpStateVariable(name = "RequiredPhoneVersion", datatype = "string", defaultValue = "", sendEvents = false),
        @UpnpStateVariable(name = "Type", datatype = "string", defaultValue = "TV", sendEvents = false),
        @UpnpStateVariable(name = "Id", datatype = "string", defaultValue = "", sendEvents = false)
})

public class MirrorScreen {

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Ip", getterName = "getIp"),
            @UpnpOutputArgument(name = "Ssid", getterName = "getSSID"),
            @UpnpOutputArgument(name = "Port", getterName = "getPort"),
            @UpnpOutputArgument(name = "Name", getterName = "getName"),
            @UpnpOutputArgument(name = "Version", getterName = "getVersion"),
            @UpnpOutputArgument(name = "RequiredPhoneVersion", getterName = "getRequiredPhoneVersion"),
            @UpnpOutputArgument(name = "Type", getterName = "getType"),
            @UpnpOutputArgument(name = "Id", getterName = "getId")
    })
    public ConnectionInfo getConnectionInfo() {
        // The result is returned without a null check, so each getter below handles a null
        // ConnectionInfo itself.
        return MirrorManager.getInstance().getConnectionInfo();
    }

    public String getId() {
        // Every getter fetches a fresh ConnectionInfo instead of caching it, so values follow
        // MirrorManager's current state. String getters return an empty string when nothing is
        // there.
        ConnectionInfo c = getConnectionInfo();
        if (c != null) {
            return c.getId();
        } else {
            return "";
        }
    }

    public String getIp() {
        ConnectionInfo c = getConnectionInfo();
        if (c != null) {
            return c.getIp();
        } else {
            return "";
        }
    }

    public String getName() {
        ConnectionInfo c = getConnectionInfo();
        if (c != null) {
            return c.getName();
        } else {
            return "";
        }
    }

    public int getPort() {
        ConnectionInfo c = getConnectionInfo();
        if (c != null) {
            return c.getPort();
        } else {
            // 6001 equals the Port state variable's default, so the fallback and the declared
            // default agree.
            return 6001;
        }
    }

    public String getRequiredPhoneVersion() {
        ConnectionInfo c = getConnectionInfo();
        if (c != null) {
            return c.getRequiredPhoneVersion();
        } else {
            return "";
        }
    }

    public String getSsid() {
        ConnectionInfo c = getConnectionInfo();
        if (c != null) {
            return c.getSSID();
        } else {
            return "";
        }
    }

    public ScreenMirrorProto.ClientType getType() {
        ConnectionInfo c = getConnectionInfo();
        if (c != null) {
            return c.getType();
        } else {
            // TV equals the Type state variable's default.
            return ScreenMirrorProto.ClientType.TV;
        }
    }

    public String getVersion() {
        ConnectionInfo c = getConnectionInfo();
        if (c != null) {
            return c.getVersion();
        } else {
            return "";
        }
    }

    public boolean pairDevice(@UpnpInputArgument(name = "Name") String name,
                              @UpnpInputArgument(name = "Id") String id,
                              @UpnpInputArgument(name = "Type") int type) {
        // The request is refused with false when name or id is empty, for example name "Phone"
        // with id "". Because isEmpty is called directly, a null name or id throws here.
        if ((!name.isEmpty()) && (!id.isEmpty())) {
            // For example, name "Phone", id "abc" and type 2 reach requestConnection with
            // DeviceType2.fromValue(2).
            return AlbumDeviceManager.getInstance().requestConnection(name, id, DeviceType2.fromValue(type));
        } else {
            return false;
        }
    }

}
