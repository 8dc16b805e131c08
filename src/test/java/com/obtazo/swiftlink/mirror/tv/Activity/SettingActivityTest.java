package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings (J25): a switch item changes its setting, and the value is stored for the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void fillModeItemTogglesAndStoresTheSetting() {
        MirrorApplication app = MirrorApplication.getInstance();
        boolean before = app.isFillMode();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.setting_activity_RecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();

        // feedback, pair mode, then fill mode (the default angle 0 shows fill mode)
        RecyclerView.ViewHolder fillMode = list.findViewHolderForAdapterPosition(2);
        assertTrue(fillMode.itemView.callOnClick());

        assertEquals(!before, app.isFillMode());
        assertEquals(!before, app.getSharedPreferences("pref_file_application", 0).getBoolean("pref_key_fill_mode", before));
    }
}
