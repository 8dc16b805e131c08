/*
 * Publishes the same connection details as a second UPnP service, with the service id and type
 * "1001TVs". Like MirrorScreen, it reads the ConnectionInfo held by the MirrorManager singleton on
 * every call. jUPnP fills the outputs of getConnectionInfo through the getters named in its
 * annotation. Port is also offered as its own action, backed by the AlbumHttpServer listening
 * port. The other getters fall back to empty strings, or to TV for Type, when no info is present.
 */
package com.obtazo.swiftlink.mirror.tv.upnp;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import app.album.http.AlbumHttpServer;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;

@UpnpService(
        serviceId = @UpnpServiceId("1001TVs"),
        serviceType = @UpnpServiceType(value = "1001TVs")
)
@UpnpStateVariables({
        // These declarations fix the UPnP types for arguments bound by name, and none is evented.
        // The single Port declaration serves both the getConnectionInfo output and the separate
        // getPort action.
        @UpnpStateVariable(name = "Ip", datatype = "string", defaultValue = "127.0.0.1", sendEvents = false),
        @UpnpStateVariable(name = "Ssid", datatype = "string", defaultValue = "1001TVs", sendEvents = false),
        @UpnpStateVariable(name = "Port", datatype = "int", defaultValue = "6001", sendEvents = false),
        @UpnpStateVariable(name = "Name", datatype = "string", defaultValue = "", sendEvents = false),
        @UpnpStateVariable(name = "Version", datatype = "string", defaultValue = "", sendEvents = false),
        @UpnpStateVariable(name = "RequiredPhoneVersion", datatype = "string", defaultValue = "", sendEvents = false),
        @UpnpStateVariable(name = "Type", datatype = "string", defaultValue = "TV", sendEvents = false),
        @UpnpStateVariable(name = "Id", datatype = "string", defaultValue = "", sendEvents = false)
})

public class TVs {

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
        // No null check is made here, so each getter below copes with a missing result itself.
        return MirrorManager.getInstance().getConnectionInfo();
    }

    public String getId() {
        // The info is looked up again on each call and nothing is cached in this class.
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

    // Port is a separate action here. Its value is the album HTTP server's port, not the one in
    // ConnectionInfo.
    @UpnpAction(
            out = {@UpnpOutputArgument(name = "Port")}
    )
    public int getPort() {
        // This method has no 6001 fallback, and the value comes straight from the server on each
        // call.
        return AlbumHttpServer.getInstance().getListeningPort();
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
            // TV equals the Type state variable default, while the string getters fall back to
            // empty strings.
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

}
