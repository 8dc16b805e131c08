/*
 * Sets up the home screen on Wi-Fi at this machine's IPv4 address with a running mirror service,
 * then tests its QR card and its Wi-Fi card. The setup runs in a fixed order: the mirror binding
 * is registered and connected first, and only then are all later bindings made to throw, just
 * before the window gains focus. That way the other services started on focus fail while the
 * mirror connection already made stays up. The QR test decodes the dialog's bitmap with ZXing and
 * compares the text with the URL template filled in from the live values. The Wi-Fi test runs the
 * permission dialog twice, first denied and then granted.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.PermissionRequestDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.QRCodeDialog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app.util.AppConstants;
import app.util.NetworkUtil;

/** The home screen's QR card and Wi-Fi card, with the TV on Wi-Fi at this machine's address. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MirrorApplication app = MirrorApplication.getInstance();
    private ServiceController<MirrorService> service;
    private WifiInfo wifi;
    /**
     * Kept only when no interface has a non-loopback IPv4 address; the loop below otherwise
     * overwrites it.
     */
    private String ip = "127.0.0.1"; // this machine's own address where it has one
    private MainActivity home;

    @Before
    public void onWifiWithTheMirrorService() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.markUserAgreementAgreed();
        // Every match overwrites ip, so with two such interfaces the last one listed is used.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nic.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) ip = a.getHostAddress();
            }
        }
        // Marks the active network as connected Wi-Fi, so the home screen treats the TV as being
        // on Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        wifi = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is the same ip that the QR text is later expected to carry.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
        // without the location permission the system hides the network's name
        shadowOf(wifi).setSSID(WifiManager.UNKNOWN_SSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // create() runs only onCreate; the binder is taken from this instance for the binding
        // registered next.
        service = Robolectric.buildService(MirrorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MirrorService.class),
                new ComponentName(app, MirrorService.class), service.get().onBind(new Intent()));
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Connects while binding is still allowed; the throwing binding set just below would
        // refuse it.
        MirrorManager.getInstance().connectService();
        shadowOf(Looper.getMainLooper()).idle();
        // the album and UPnP services are not part of this test: the system refuses their binding
        shadowOf(app).setThrowInBindService(new SecurityException());
        // With bindings now refused, only the services started on this focus fail; the mirror
        // connection made above is kept.
        home.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopService() {
        // what the home's onDestroy undoes (its System.exit would end the test run)
        MirrorManager.getInstance().removeListener(home);
        NetworkUtil.getInstance().removeConnectivityListener(home);
        NetworkUtil.getInstance().removeHotspotListener(home);
        // Disconnect before destroy, the same order as at startup reversed.
        MirrorManager.getInstance().disconnectService();
        service.destroy();
    }

    /**
     * Idles first so pending fragment transactions are committed, then returns the first added
     * fragment of the type; otherwise throws an AssertionError naming the type.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void qrCardShowsACodeWithThisMachinesAddressPortAndName() throws Exception {
        // The QR string is built in the background; this waits up to 10 seconds, running the main
        // looper and sleeping in turns.
        long end = System.currentTimeMillis() + 10000;
        while (app.getQrCodeString() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        home.findViewById(R.id.main_activity_qrcode_container).callOnClick();
        ImageView image = shown(QRCodeDialog.class).getView().findViewById(R.id.QR_code_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // RGBLuminanceSource reads the ARGB pixels and HybridBinarizer turns them into black and
        // white; decode throws if no QR code is found, which fails the test.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();

        // The port the mirror controller is listening on, read live, because it is not known
        // before the test runs.
        int port = MirrorManager.getInstance().getController().getLocalPort();
        assertTrue(port > 0);
        // The placeholders are filled from live values; the SSID is the string for an unknown
        // Wi-Fi, since the setup hid the network name.
        assertEquals(AppConstants.WEB_URL_TEMPLATE_PAGE.replace("[ip]", ip).replace("[ssid]", app.getString(R.string.unknown_wifi))
                .replace("[port]", String.valueOf(port)).replace("[selfVersion]", app.getAppVersion())
                .replace("[deviceName]", app.getDeviceName()).replace("[targetVersion]", AppConstants.APP_VERSION)
                .replace("[deviceType]", String.valueOf(ScreenMirrorProto.ClientType.TV.getNumber())), text);
    }

    @Test
    public void wifiCardAsksForLocationAndShowsTheNameOnlyWhenGranted() {
        TextView name = home.findViewById(R.id.mainActivity_wifi_name);
        String[] asked = null;
        // Denied first, then granted, on the same screen, so the second round also shows that the
        // card can still be used after a denial.
        for (boolean granted : new boolean[]{false, true}) {
            home.findViewById(R.id.main_activity_wifi_name_layout).callOnClick();
            shown(PermissionRequestDialog.class).getView().findViewById(R.id.permission_request_go_to).callOnClick();
            // The last request's code and permissions are passed back unchanged in
            // onRequestPermissionsResult below.
            ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
            asked = request.requestedPermissions;
            if (granted) {
                // The permission and the name are set before the result is delivered, so the
                // screen sees the network name when it reads the connection info again.
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                shadowOf(wifi).setSSID("HomeWiFi");
            }
            home.onRequestPermissionsResult(request.requestCode, asked,
                    new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(granted ? "HomeWiFi" : app.getString(R.string.get_wifi_name), name.getText().toString());
            // The card stays focusable while the name is hidden and stops being focusable once it
            // is shown.
            assertEquals(!granted, home.findViewById(R.id.main_activity_wifi_name_layout).isFocusable());
        }
        // asked holds the second round's request, whose first permission must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
    }
}
