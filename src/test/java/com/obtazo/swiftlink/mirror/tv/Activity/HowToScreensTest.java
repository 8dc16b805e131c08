/*
 * Opens the home screen with the mirror and album services bound by hand, then clicks the mobile
 * and PC mirroring cards. For each intent that is started, the test builds the screen it names and
 * waits until the video view inside that screen's card is playing. Each raw video's length and
 * preparation delay are registered with ShadowMediaPlayer before the screen is built, because the
 * shadow looks them up by the data source the player is given. The mirror service is created
 * before the home screen. In the finally block the mirror manager disconnects from it before it is
 * destroyed, even when an assertion has failed.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumService;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.ui.RawVideoPlayerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The how-to screens: the home's mobile and PC mirroring cards open them, and each plays its tutorial video. */
@RunWith(RobolectricTestRunner.class)
public class HowToScreensTest {

    @Test
    public void homeCardsOpenTheHowToScreensWithTheirVideos() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.markUserAgreementAgreed();
        // The system's part: the services the home screen binds on its first focus.
        ServiceController<MirrorService> mirror = Robolectric.buildService(MirrorService.class).create();
        // Robolectric answers a bindService for this intent with the binder of the created
        // service, so the home screen's binding reaches a real MirrorService instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MirrorService.class),
                new ComponentName(app, MirrorService.class), mirror.get().onBind(new Intent()));
        // The album service is only built, not created; its onBind binder is handed out the same
        // way.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AlbumService.class),
                new ComponentName(app, AlbumService.class), Robolectric.buildService(AlbumService.class).get().onBind(new Intent()));
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Robolectric's setup does not give the window focus, so it is given here; the idle
            // then runs the binding callbacks that the focus started.
            home.onWindowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();

            home.findViewById(R.id.main_activity_mobile_mirroring).callOnClick();
            // getNextStartedActivity removes the intent it returns, so the PC click later gets its
            // own intent rather than this one.
            Intent mobile = shadowOf(home).getNextStartedActivity();
            assertEquals(MobileMirrorActivity.class.getName(), mobile.getComponent().getClassName());
            MobileMirrorActivity mobileScreen = (MobileMirrorActivity) open(mobile, R.raw.mobile_mirror_video, R.id.mobile_mirror_video_card);
            assertEquals(app.getString(R.string.mobile_mirroring), ((TextView) mobileScreen.findViewById(R.id.mobile_mirror_title)).getText().toString());

            home.findViewById(R.id.main_activity_pc_mirroring).callOnClick();
            Intent pc = shadowOf(home).getNextStartedActivity();
            assertEquals(PCMirroringActivity.class.getName(), pc.getComponent().getClassName());
            open(pc, R.raw.pc_mirror_video, R.id.pc_mirror_video_card);
        } finally {
            // Disconnect comes before destroy so the manager does not hold a binder from a service
            // that is already destroyed.
            MirrorManager.getInstance().disconnectService();
            mirror.destroy();
        }
    }

    /** Opens the screen as the system would, its video known to the media player (100 ms to prepare), and waits for it to play. */
    private static Activity open(Intent intent, int video, int card) throws Exception {
        // Must be the same URI the screen gives its player, package name then the raw resource's
        // id, or the media info registered below is never found.
        Uri uri = Uri.parse("android.resource://" + MirrorApplication.getInstance().getPackageName() + "/" + video);
        // 10000 ms long, with 100 ms spent preparing; the loop below then has to advance time past
        // that delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MirrorApplication.getInstance(), uri), new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Builds whatever class the intent names and passes the intent along, as the system would,
        // so one helper serves both screens.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ViewGroup container = screen.findViewById(card);
        // the player is prepared on a thread of its own, whose first start can take seconds on a busy machine
        long deadline = System.currentTimeMillis() + 15000;
        RawVideoPlayerView player = null;
        // Stops as soon as the card holds a playing player, or after 15 seconds; the assertion
        // below tells the two cases apart.
        while ((player == null || !player.isPlaying()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The card's first child is taken to be the player; until the card has children,
            // player stays null and the loop goes on.
            player = container.getChildCount() > 0 ? (RawVideoPlayerView) container.getChildAt(0) : null;
            Thread.sleep(20);
        }
        assertTrue(player != null && player.isPlaying());
        return screen;
    }
}
