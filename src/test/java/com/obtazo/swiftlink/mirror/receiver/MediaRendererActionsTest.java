package com.obtazo.swiftlink.mirror.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.obtazo.swiftlink.mirror.tv.Activity.ImageActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.PlayerActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.TransportInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.playback.RemoteCommandReceiver;

/**
 * J13, the action rules: the renderer that MediaHomeReceiverService starts is found by a jUPnP control point on
 * this machine; SetAVTransportURI queues the cast URL and opens the player screen, Play/Pause/Seek/Stop reach the
 * screen as its remote commands, and GetTransportInfo reports the screen's state. Loopback only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MirrorApplication.class)
public class MediaRendererActionsTest {
    private ServiceController<MediaHomeReceiverService> renderer;
    private ServiceController<AndroidUpnpServiceImpl> phone;

    @Before
    public void loopbackOnly() throws Exception {
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        System.setProperty("org.jupnp.network.useAddresses", "127.0.0.1");
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty("upnp.ssdp.port", String.valueOf(free.getLocalPort()));
        }
    }

    @After
    public void stop() {
        if (phone != null) phone.destroy();
        if (renderer != null) renderer.destroy();
    }

    @Test
    public void castAndTransportActionsReachTheScreen() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        renderer = Robolectric.buildService(MediaHomeReceiverService.class,
                new Intent(MediaHomeReceiverService.ACTION)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        String uuid = app.getSharedPreferences("DMR_SERVICE", Context.MODE_PRIVATE).getString("UUID", "");

        phone = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        AndroidUpnpService cp = (AndroidUpnpService) phone.get().onBind(null);
        cp.getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType("MediaRenderer")));
        RemoteDevice found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(100);
            found = cp.getRegistry().getRemoteDevice(UDN.valueOf(uuid), true);
        }
        assertNotNull(found);
        Service avTransport = found.findService(new UDAServiceType("AVTransport"));
        assertNotNull(avTransport);

        String url = "http://127.0.0.1:8080/media/clip.mp4";
        String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>clip</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">" + url + "</res></item></DIDL-Lite>";
        run(cp, new SetAVTransportURI(avTransport, url, metadata) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        assertEquals(url, app.clientManager.getCurrentItem().getFullPath());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(PlayerActivity.class.getName(), opened.getComponent().getClassName());

        // the player screen is in front from here on, as its onCreate records
        app.currentActivityName = PlayerActivity.class.getName();
        run(cp, new Play(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        run(cp, new Pause(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        run(cp, new Seek(avTransport, "00:01:05") {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        run(cp, new Stop(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(4, sent.size());
        assertEquals(RemoteCommandReceiver.ACTION_PLAY, sent.get(0).getAction());
        assertEquals(RemoteCommandReceiver.ACTION_PAUSE, sent.get(1).getAction());
        assertEquals(RemoteCommandReceiver.ACTION_SEEK, sent.get(2).getAction());
        assertEquals(65000, sent.get(2).getIntExtra(RemoteCommandReceiver.PARAM_SEEK_TIME, 0));
        assertEquals(RemoteCommandReceiver.ACTION_STOP, sent.get(3).getAction());

        // a player screen without a player has no media; the image screen reports its display state
        assertEquals("NO_MEDIA_PRESENT", transportState(cp, avTransport));
        app.currentActivityName = ImageActivity.class.getName();
        ImageActivity.displayState = 1;
        assertEquals("PLAYING", transportState(cp, avTransport));
    }

    private static void run(AndroidUpnpService cp, ActionCallback callback) throws Exception {
        cp.getControlPoint().execute(callback).get(10, TimeUnit.SECONDS);
        assertEquals(null, callback.getActionInvocation().getFailure());
    }

    private static String transportState(AndroidUpnpService cp, Service avTransport) throws Exception {
        final TransportInfo[] info = new TransportInfo[1];
        run(cp, new GetTransportInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                info[0] = transportInfo;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        return info[0].getCurrentTransportState().getValue();
    }
}
