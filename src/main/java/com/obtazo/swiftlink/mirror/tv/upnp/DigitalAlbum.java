/*
 * Exposes a UPnP service, declared through jUPnP annotations, that lets a remote client read the
 * album HTTP server's port and ask to pair a device. The class keeps no state of its own. Each
 * call reads from or forwards to the AlbumHttpServer and AlbumDeviceManager singletons, so answers
 * reflect what those hold at the moment of the call.
 */
package com.obtazo.swiftlink.mirror.tv.upnp;

import app.album.http.AlbumHttpServer;

import app.cloud2.DeviceType2;

import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;

@UpnpService(
    serviceId = @UpnpServiceId("DigitalAlbum"),
    serviceType = @UpnpServiceType(value = "DigitalAlbum")
)
@UpnpStateVariables({
    // These declarations give the UPnP data types that the action arguments below are bound to by
    // name, and none of them sends events.
    @UpnpStateVariable(defaultValue = "0", datatype = "i4", name = "Port", sendEvents = false),
    @UpnpStateVariable(datatype = "string", name = "Name", sendEvents = false),
    @UpnpStateVariable(datatype = "string", name = "Id", sendEvents = false),
    @UpnpStateVariable(defaultValue = "0", datatype = "i4", name = "Type", sendEvents = false),
    @UpnpStateVariable(defaultValue = "false", datatype = "boolean", name = "Result", sendEvents = false)
})
public class DigitalAlbum {
    @UpnpAction(
        out = {@UpnpOutputArgument(name = "Port")}
    )
    public int getPort() {
        // The port is read on every call rather than stored, so a server that has rebound is
        // reported with its current port.
        return AlbumHttpServer.getInstance().getListeningPort();
    }

    @UpnpAction(
        out = {@UpnpOutputArgument(name = "Result")}
    )
    public boolean pairDevice(@UpnpInputArgument(name = "Name") String name, @UpnpInputArgument(name = "Id") String id, @UpnpInputArgument(name = "Type") int type) {
        // The integer Type argument is mapped through DeviceType2.fromValue before the request.
        // The returned boolean becomes the Result output argument.
        return AlbumDeviceManager.getInstance().requestConnection(name, id, DeviceType2.fromValue(type));
    }
}
