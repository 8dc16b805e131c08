/*
 * Links a cloud account in CloudAccountStorage, then opens the signage screen and, from its
 * settings button, the cloud settings screen. It then picks an interval in the interval dialog and
 * unlinks the account with confirmation. The assertions check four things: the guide stays hidden
 * while an account is current, and the interval reaches both the application getter and its shared
 * preferences. Unlinking clears the current account and finishes the settings screen, and the
 * signage screen shows the guide again after a pause and resume. layOut forces a RecyclerView to
 * measure and lay out so that its view holders exist.
 */
package com.obtazo.swiftlink.mirror.tv.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.device.CloudAccount;
import app.device.CloudAccountStorage;

import com.google.gson.GsonBuilder;
import com.obtazo.swiftlink.mirror.tv.Activity.DigitalSignageActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.SelectIntervalTimeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cloud settings, opened from the signage screen: the interval row's dialog stores the
 * chosen check interval, and unlinking the account (confirmed) makes the signage screen show the
 * guide again.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingActivityTest {

    @Test
    public void intervalIsStoredAndUnlinkBringsBackTheGuide() {
        MirrorApplication app = MirrorApplication.getInstance();
        CloudAccountStorage storage = CloudAccountStorage.getInstance();
        // init gives the storage the application context before any account is added.
        storage.init(app);
        // the account a phone's /set_cloud_token stored
        CloudAccount account = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                "{\"account_type\":\"googledrive\",\"user_id\":\"c1\",\"email\":\"c1@example.com\",\"access_token\":\"t\","
                        + "\"refresh_token\":\"r\",\"expire_in\":3600}", CloudAccount.class);
        // Gson with excludeFieldsWithoutExposeAnnotation fills only fields marked @Expose. The
        // parsed account is added and made the last account so it counts as current, which is why
        // the guide starts hidden.
        storage.addAccount(account);
        storage.setLastAccountKey(account.getAccountId());

        ActivityController<DigitalSignageActivity> signage = Robolectric.buildActivity(DigitalSignageActivity.class).setup();
        assertEquals(View.GONE, signage.get().findViewById(R.id.album_guide).getVisibility());
        // The settings button starts the cloud settings screen, which is built from the intent it
        // recorded.
        signage.get().findViewById(R.id.album_activity_setting).callOnClick();
        CloudSettingActivity settings = Robolectric.buildActivity(CloudSettingActivity.class,
                shadowOf(signage.get()).getNextStartedActivity()).setup().get();
        RecyclerView rows = layOut(settings.findViewById(R.id.setting_activity_RecyclerView));

        // auto update, check interval, unlink
        rows.findViewHolderForAdapterPosition(1).itemView.callOnClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle lets the fragment transaction commit, the interval dialog is the only
        // fragment, so index 0 finds it.
        SelectIntervalTimeDialog intervals = (SelectIntervalTimeDialog) settings.getSupportFragmentManager().getFragments().get(0);
        RecyclerView times = layOut(intervals.getDialog().findViewById(R.id.setting_activity_RecyclerView));
        times.findViewHolderForAdapterPosition(1).itemView.callOnClick();
        // Row 1 of the interval list is 8 hours, stored as 8 * 3600 = 28800 seconds.
        assertEquals(8 * 3600, app.getCloudAutoUpdateInterval());
        assertEquals(8 * 3600, app.getSharedPreferences("pref_file_application", 0)
                .getLong("pref_key_cloud_auto_update_check_interval", 0));

        rows.findViewHolderForAdapterPosition(2).itemView.callOnClick();
        // Row 2 asks for confirmation in a dialog, and only its confirm button unlinks.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_confirm).callOnClick();
        assertNull(storage.getCurrentAccount());
        assertTrue(settings.isFinishing());

        // The guide's visibility is re-evaluated on resume, so the pause and resume make the
        // screen notice the removed account.
        signage.pause().resume();
        assertEquals(View.VISIBLE, signage.get().findViewById(R.id.album_guide).getVisibility());
    }

    /**
     * findViewHolderForAdapterPosition returns null until the RecyclerView has laid out its rows.
     * Measuring at an exact 1920x1080 and laying out binds them, and idling the main looper then
     * runs any work posted meanwhile.
     */
    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
