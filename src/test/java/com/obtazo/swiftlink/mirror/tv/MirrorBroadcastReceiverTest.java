/*
 * Sends two broadcasts limited to the app's own package and idles the main looper so the receiver
 * handles each one. After each, it takes the activity the application started. A permission
 * request leads to RequestPermissionActivity. A pair request with a device name and key leads to
 * PairDeviceActivity, and the device key is passed on to it.
 */
package com.obtazo.swiftlink.mirror.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obtazo.swiftlink.mirror.tv.Activity.RequestPermissionActivity;
import com.obtazo.swiftlink.mirror.tv.album.PairDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppConstants;

/** Permissions and album pairing asked for by broadcast: the receiver opens their screens. */
@RunWith(RobolectricTestRunner.class)
public class MirrorBroadcastReceiverTest {

    @Test
    public void broadcastsOpenThePermissionAndPairingScreens() {
        // The test application, in which the app's manifest receivers are registered.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(AppConstants.REQUEST_PERMISSION_ACTION).setPackage(app.getPackageName())
                .putExtra("key_permission", Manifest.permission.READ_EXTERNAL_STORAGE));
        // Broadcasts are delivered on the main looper; without idling, nothing would have been
        // started yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), permission.getComponent().getClassName());

        app.sendBroadcast(new Intent(AppConstants.PAIR_DEVICE_ACTION).setPackage(app.getPackageName())
                .putExtra("key_device_name", "Phone").putExtra("key_device_key", "id-1"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent pair = shadowOf(app).getNextStartedActivity();
        assertEquals(PairDeviceActivity.class.getName(), pair.getComponent().getClassName());
        // Only the device key is checked as passed through; the name extra is not checked.
        assertEquals("id-1", pair.getStringExtra("key_device_key"));
    }
}
