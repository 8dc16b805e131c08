/*
 * Builds two AndroidUpnpServiceImpl services under Robolectric. tv is bound into DLNAManager
 * through the shadow application, and phone is used directly as a control point. The @Before
 * restricts jUPnP to loopback and gives SSDP a free UDP port through the upnp.ssdp.port property.
 * The test adds a device, has phone find it with UpnpPairingTest.find, and calls GetProtocolInfo
 * on its first service. It then renames the device through updateDevice and finds it again. @After
 * disconnects the manager and destroys both services.
 */
package com.obtazo.lib.dlna.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.obtazo.swiftlink.mirror.tv.upnp.UpnpPairingTest;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.connectionmanager.callback.GetProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Discovery: DLNAManager binds the UPnP service and announces a device the way AlbumService does; a second
 * jUPnP stack's control point on this machine finds it by its device type over SSDP and calls one of its actions;
 * after DLNAManager.updateDevice (the rename path) it answers with the new name.
 * Everything runs on loopback: jUPnP's settings name 127.0.0.1 only.
 */
@RunWith(RobolectricTestRunner.class)
public class DLNAManagerTest {
    private ServiceController<AndroidUpnpServiceImpl> tv;
    private ServiceController<AndroidUpnpServiceImpl> phone;

    @Before
    public void loopbackOnly() throws Exception {
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        System.setProperty("org.jupnp.network.useAddresses", "127.0.0.1");
        // Binding port 0 on loopback gets a port the system reports free; the socket is closed at
        // once so SSDP can take that port.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty("upnp.ssdp.port", String.valueOf(free.getLocalPort()));
        }
    }

    @After
    public void stop() {
        DLNAManager.getInstance().disconnectService();
        // The null checks cover a test that failed before one of the services was built.
        if (phone != null) phone.destroy();
        if (tv != null) tv.destroy();
    }

    @Test
    public void announcedDeviceIsFoundAnswersItsActionAndTakesItsNewName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        tv = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        // Robolectric does not start services on bindService. This makes the shadow application
        // hand tv's binder to any bind to AndroidUpnpServiceImpl, and the idle that follows
        // delivers the connection callback on the main looper.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
                tv.get().onBind(null));
        DLNAManager manager = DLNAManager.getInstance();
        manager.init(app);
        manager.connectService();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isConnectedToDLNAService());

        UDN udn = new UDN(UUID.randomUUID());
        LocalDevice device = albumDevice(udn, "Living room");
        assertTrue(manager.addDevice(device));

        phone = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        AndroidUpnpService cp = (AndroidUpnpService) phone.get().onBind(null);
        // Looks the device up by its device type and UDN string.
        RemoteDevice found = UpnpPairingTest.find(cp, "DigitalAlbum", udn.getIdentifierString());
        assertEquals("Living room", found.getDetails().getFriendlyName());

        // A one-element array lets the anonymous callback write its result back to the test.
        final ProtocolInfos[] sink = new ProtocolInfos[1];
        // execute returns a Future, and get waits up to 10 s for either callback. failure is left
        // empty, so a failed call shows up as sink[0] still being null.
        cp.getControlPoint().execute(new GetProtocolInfo(found.getServices()[0]) {
            @Override
            public void received(ActionInvocation<?> invocation, ProtocolInfos sinkInfos, ProtocolInfos sourceInfos) {
                sink[0] = sinkInfos;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        }).get(10, TimeUnit.SECONDS);
        assertNotNull(sink[0]);

        // renaming: the device is replaced under its UDN and answers with the new name
        manager.updateDevice(device, albumDevice(udn, "Bedroom"));
        // Clearing the phone's remote devices forces find to discover the device again instead of
        // returning the cached one with the old name.
        cp.getRegistry().removeAllRemoteDevices();
        found = UpnpPairingTest.find(cp, "DigitalAlbum", udn.getIdentifierString());
        assertEquals("Bedroom", found.getDetails().getFriendlyName());
    }

    /** Built the way AlbumService.createLocalDevice builds its device, with jUPnP's ConnectionManager service. */
    private static LocalDevice albumDevice(UDN udn, String name) throws Exception {
        // The binder reads the annotated ConnectionManagerService into a LocalService. setManager
        // gives the service an implementation to run its actions on, without which GetProtocolInfo
        // could not be answered.
        LocalService<ConnectionManagerService> service = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        service.setManager(new DefaultServiceManager<>(service, ConnectionManagerService.class));
        // The caller passes the same UDN both times, which lets updateDevice replace the old
        // device with the renamed one.
        return new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("DigitalAlbum"),
                new DeviceDetails(name, new ManufacturerDetails("Example Vendor"),
                        new ModelDetails("Digital Album TV Receiver", "TV", "1.0")),
                new LocalService[]{service});
    }
}
