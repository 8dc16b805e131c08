/*
 * A Robolectric test that runs several UPnP stacks in one process, limited to loopback: the TV
 * side (renderer, the stack DLNAManager binds, MirrorService, AlbumService) and a phone-side
 * control point. The phone then drives discovery, action calls and the pairing dialog against the
 * TV. The setup method must run before any stack is created, because the stacks read the
 * interface, address and port properties it sets. Singletons that outlive a test are reset through
 * reflection, here and in the teardown. The teardown disconnects the managers before destroying
 * the services they are bound to.
 */
package com.obtazo.swiftlink.mirror.tv.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.receiver.MediaHomeReceiverService;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumService;
import com.obtazo.swiftlink.mirror.tv.album.PairDeviceActivity;
import com.obtazo.swiftlink.mirror.tv.database.AlbumDatabase;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import app.album.http.AlbumHttpServer;
import app.cloud2.DeviceDao;
import app.util.NetworkUtil;

/**
 * Discovery and album pairing over UPnP: with the renderer's UPnP stack started first (as the home screen
 * does) and the TV's MirrorService and AlbumService announced on loopback through DLNAManager's, a phone's control
 * point finds the renderer and the 1001TVs device, reads the TV's connection info through
 * TVs.GetConnectionInfo and the album server's port through GetPort, finds the DigitalAlbum device and calls PairDevice, which refuses an empty Id and
 * otherwise opens PairDeviceActivity; accepting stores the phone (Room).
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpPairingTest {
    /**
     * The TV's own UPnP stack, created by hand so that its binder can be registered before
     * DLNAManager binds to it.
     */
    private ServiceController<AndroidUpnpServiceImpl> tv;
    /**
     * A second, separate stack that plays the phone; the test talks to it directly and never binds
     * it.
     */
    private ServiceController<AndroidUpnpServiceImpl> phone;
    private ServiceController<MirrorService> mirror;
    private ServiceController<AlbumService> album;
    /**
     * Started with its action intent and a start command, as the home screen would start it.
     */
    private ServiceController<MediaHomeReceiverService> renderer;

    @Before
    public void loopbackOnly() throws Exception {
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        System.setProperty("org.jupnp.network.useAddresses", "127.0.0.1");
        // Port 0 yields a free loopback port. The socket closes at the end of the try, so that
        // port is free again when the stacks bind it later.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty("upnp.ssdp.port", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("httpd.host", "127.0.0.1"); // the album server AlbumService starts: any free port
        // Port 0 lets the album server pick its own port, so the test reads the real one back from
        // AlbumHttpServer.
        System.setProperty("httpd.port", "0");
    }

    @After
    public void stop() {
        // Disconnect while the bound services still exist. A controller is null when the test
        // stopped before creating it, hence the check in the loop.
        MirrorManager.getInstance().disconnectService();
        DLNAManager.getInstance().disconnectService();
        for (ServiceController<?> s : new ServiceController<?>[]{album, mirror, phone, tv, renderer}) {
            if (s != null) s.destroy();
        }
        ReflectionHelpers.setStaticField(NetworkUtil.class, "instance", null); // its Wi-Fi address stays with this test
        System.clearProperty("httpd.host");
        System.clearProperty("httpd.port");
    }

    /**
     * Makes a later bindService for an Intent naming this service hand over the given binder, so
     * the managers connect to the instances this test created.
     */
    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /**
     * Searches as a control point does, once a second (each search is sent three times and every stack with devices
     * answers it after up to MX = 3 s, on a pool of its own that also serves the descriptions), until the device is
     * described; the main looper and the clock move on meanwhile.
     */
    public static RemoteDevice find(AndroidUpnpService cp, String type, String udn) throws Exception {
        // At most 150 rounds of 200 ms, about 30 s. Each fifth round (i = 0, 5, 10, …) sends a new
        // search, which gives one search a second.
        RemoteDevice found = null;
        for (int i = 0; i < 150 && found == null; i++) {
            if (i % 5 == 0) {
                cp.getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType(type)));
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            found = cp.getRegistry().getRemoteDevice(UDN.valueOf(udn), true);
        }
        // The device type is the failure message, so a timeout says which device never appeared.
        assertNotNull(type, found);
        return found;
    }

    private static Map<String, ActionArgumentValue> call(AndroidUpnpService cp, Service service, String action)
            throws Exception {
        // A one-element array lets the anonymous callback hand back its result. A failed call
        // leaves it null, and the assertion below then fails with the action name. get(10 s)
        // blocks until the invocation finishes or times out.
        final Map<String, ActionArgumentValue>[] out = new Map[1];
        cp.getControlPoint().execute(new ActionCallback(new ActionInvocation(service.getAction(action))) {
            @Override
            public void success(ActionInvocation invocation) {
                out[0] = invocation.getOutputMap();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        }).get(10, TimeUnit.SECONDS);
        assertNotNull(action, out[0]);
        return out[0];
    }

    @Test
    public void controlPointReadsTheTvAndPairsThroughTheDialog() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        // Robolectric prepares the dialog's framework classes on first use, which can outlast the TV's 10 s wait
        new AlertDialog.Builder(app, android.R.style.Theme_Material_Light_Dialog).show().dismiss();
        // a fresh process: the singletons of earlier tests hold those tests' application
        ReflectionHelpers.setStaticField(AlbumDeviceManager.class, "instance", null);
        // Cleared together with AlbumDeviceManager, so that init below builds both on this test's
        // application.
        ReflectionHelpers.setStaticField(AlbumDatabase.class, "instance", null);
        AlbumDeviceManager.getInstance().init(app);
        app.markUserAgreementAgreed();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkUtil.getInstance().init(app);
        // the home screen starts the renderer (its own UPnP stack) before DLNAManager's: both hear the searches
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        renderer = Robolectric.buildService(MediaHomeReceiverService.class,
                new Intent(MediaHomeReceiverService.ACTION)).create().startCommand(0, 1);
        // The TV stack and MirrorService are created and registered before connectService, so the
        // managers' bind calls find them. AlbumService is only created, never bound.
        tv = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        bind(app, AndroidUpnpServiceImpl.class, tv.get().onBind(null));
        mirror = Robolectric.buildService(MirrorService.class).create();
        bind(app, MirrorService.class, mirror.get().onBind(new Intent()));
        album = Robolectric.buildService(AlbumService.class).create();
        MirrorManager.getInstance().init(app);
        MirrorManager.getInstance().connectService();
        DLNAManager.getInstance().init(app);
        DLNAManager.getInstance().connectService();
        // Runs the queued main-looper work, including the service connections of both managers,
        // before the phone starts searching.
        shadowOf(Looper.getMainLooper()).idle();

        phone = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        // Binding the phone's stack directly returns the AndroidUpnpService, with no connection
        // callback.
        AndroidUpnpService cp = (AndroidUpnpService) phone.get().onBind(null);
        // The renderer's UDN is read from the same preference it is stored under.
        find(cp, "MediaRenderer", app.getSharedPreferences("DMR_SERVICE", Context.MODE_PRIVATE).getString("UUID", ""));
        RemoteDevice tvs = find(cp, "1001TVs", app.getDeviceId1());
        Service tvService = tvs.findService(new UDAServiceId("1001TVs"));
        Map<String, ActionArgumentValue> info = call(cp, tvService, "GetConnectionInfo");
        assertEquals("127.0.0.1", info.get("Ip").getValue());
        assertEquals(app.getDeviceName(), info.get("Name").getValue());
        // The Port must equal the mirror connection's own port, not the album server's port.
        assertEquals(MirrorManager.getInstance().getConnectionInfo().getPort(), info.get("Port").getValue());

        int albumPort = AlbumHttpServer.getInstance().getListeningPort();
        assertTrue(albumPort > 0);
        // GetPort answers with the album server's port, both on the TV's service and on the
        // DigitalAlbum service below.
        assertEquals(albumPort, call(cp, tvService, "GetPort").get("Port").getValue());
        RemoteDevice digitalAlbum = find(cp, "DigitalAlbum", app.getDeviceId2());
        Service albumService = digitalAlbum.findService(DLNAManager.DIGITAL_ALBUM_SERVICE);
        assertEquals(albumPort, call(cp, albumService, "GetPort").get("Port").getValue());
        // an empty Id reaches the TV as null: the TV refuses (Result 0) without asking
        final Boolean[] refused = new Boolean[1];
        // PairDevice is an inner class of DLNAManager, so it is created through the manager's
        // instance. Its received callback reports the Result as a boolean.
        cp.getControlPoint().execute(DLNAManager.getInstance().new PairDevice(albumService, "Pixel", "") {
            @Override
            public void received(ActionInvocation actionInvocation, boolean result) {
                refused[0] = result;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        }).get(10, TimeUnit.SECONDS);
        assertEquals(Boolean.FALSE, refused[0]);
        final boolean[] paired = new boolean[1];
        // The Future is kept but not awaited yet, because the TV answers only after the dialog.
        // Waiting here would block before the activity could ever be started.
        Future<?> pairing = cp.getControlPoint().execute(DLNAManager.getInstance().new PairDevice(
                albumService, "Pixel", "phone-9") {
            @Override
            public void received(ActionInvocation actionInvocation, boolean result) {
                paired[0] = result;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        Intent asked = null;
        // Up to 100 rounds of 50 ms looper time plus 50 ms of real sleep, about 10 s. The action
        // is served on another thread, so the activity intent arrives asynchronously.
        for (int i = 0; i < 100 && asked == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            asked = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(asked);
        // setup runs the activity up to resumed, which shows the dialog whose positive button
        // accepts the pairing.
        Robolectric.buildActivity(PairDeviceActivity.class, asked).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns once the accepted answer has reached the phone, so paired[0] is set before it is
        // checked.
        pairing.get(10, TimeUnit.SECONDS);
        assertTrue(paired[0]);
        assertTrue(AlbumDeviceManager.getInstance().hasDevice("phone-9"));
        DeviceDao dao = AlbumDatabase.getInstance(app).getDeviceDao();
        ExecutorService io = Executors.newSingleThreadExecutor(); // Room refuses the main thread
        boolean stored = false;
        // Up to 50 reads, each sleeping 50 ms in the loop's update. Each read runs on the io
        // thread, while the main looper is advanced between reads so that any posted work can
        // reach the database.
        for (int i = 0; i < 50 && !stored; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            stored = io.submit(dao::getAll).get().stream().anyMatch(d -> "phone-9".equals(d.getKey()));
        }
        io.shutdown();
        assertTrue(stored);
    }
}
