/*
 * The first test follows the first-start chain: splash, agreement screen, splash again, home
 * screen. The launch intent that starts this chain is passed along from screen to screen. The
 * agreed flag lives on the shared MirrorApplication, so the second splash sees it. The second test
 * marks the agreement up front and checks what the home screen shows: its cards, the app name in
 * the banner and the version text.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher leads to the agreement on a first start, and to the home screen after it. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartShowsTheAgreementAndAgreeLeadsHome() {
        // The launch intent carries ACTION_VIEW and a loopback URI, so the test can check that the
        // action survives the trip through the agreement screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("http://127.0.0.1/x"))).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the very intent the splash started, so the agreement screen receives whatever
        // the splash passed on.
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class, next).setup().get();
        agreement.findViewById(R.id.agree).callOnClick();
        assertTrue(MirrorApplication.getInstance().isUserAgreementAgreed());
        Intent back = shadowOf(agreement).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, back.getAction());

        // Built from the intent the agreement screen sent back; the flag checked above is already
        // set, so this splash goes straight to MainActivity.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class, back).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeScreenShowsItsCardsDeviceNameAndVersion() {
        MirrorApplication app = MirrorApplication.getInstance();
        // A fixed ANDROID_ID is written to the test's secure settings before the home screen is
        // built, so anything it reads from there is fixed.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.markUserAgreementAgreed();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets posted main-thread work finish before readiness and views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.isReady());
        assertTrue(((TextView) home.findViewById(R.id.banner_text_2)).getText().toString().contains(app.getString(R.string.app_name)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_activity_mobile_mirroring).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_activity_digital_signage).getVisibility());
        // Of the three cards, only the DLNA one is expected to be hidden.
        assertEquals(View.GONE, home.findViewById(R.id.main_activity_dlna).getVisibility());
        assertEquals(app.getAppVersion(), ((TextView) home.findViewById(R.id.main_activity_app_version)).getText().toString());
    }
}
