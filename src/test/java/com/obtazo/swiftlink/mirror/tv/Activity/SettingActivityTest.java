package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.List;

/**
 * Settings: a switch item changes its setting, and the value is stored for the next start; each
 * dialog item stores the choice made in its dialog, and the values hold after a restart.
 */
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

    /** Lays out the settings list found under root (the screen's or a dialog's) and clicks its row. */
    private static void clickRow(View root, int position) {
        RecyclerView list = root.findViewById(R.id.setting_activity_RecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.callOnClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the dialog a row opened (the last fragment shown). */
    private static View dialog(SettingActivity settings) {
        List<Fragment> shown = settings.getSupportFragmentManager().getFragments();
        return ((DialogFragment) shown.get(shown.size() - 1)).requireView();
    }

    @Test
    public void dialogItemsStoreTheChoiceAndItHoldsAfterARestart() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        MirrorApplication app = MirrorApplication.getInstance();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        File volume = app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile(); // above Android/data/<package>
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                volume, "Internal storage", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        app.initStorage(); // the storage permission granted

        clickRow(screen, 1); // pair mode: the second card is silent mode (1)
        dialog(settings).findViewById(R.id.adjust_angle_90).callOnClick();
        clickRow(screen, 4); // video codec: the device's decoder
        clickRow(dialog(settings), 0);
        clickRow(screen, 9); // storage path: the device's volume
        clickRow(dialog(settings), 0);
        clickRow(screen, 3); // adjust angle: 90 degrees, in effect after a restart
        dialog(settings).findViewById(R.id.adjust_angle_90).callOnClick();
        assertEquals(0, app.getAngle());

        app.onCreate(); // the restart: the app reads its stored settings
        assertEquals(1, app.getSendPairMode());
        assertEquals("test.avc.decoder", app.getVideoCodecName());
        assertEquals(volume.getPath(), app.getSelectVolume());
        assertEquals(90, app.getAngle());
        // turned sideways, the list offers multiple display where fill mode was
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        clickRow(settings.getWindow().getDecorView(), 2); // multiple display: the second card is aspect fill (3)
        dialog(settings).findViewById(R.id.adjust_angle_90).callOnClick();
        app.onCreate();
        assertEquals(3, app.getScaleMode());
    }
}
