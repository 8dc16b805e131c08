/*
 * Exercises the storage setting end to end under Robolectric. mount adds volumes to the shadow
 * StorageManager, and the AppFoldersOnEachVolume shadow gives each of them an app folder. open
 * presses the settings list's storage item and returns the dialog's volume list, and layout forces
 * a measure and layout so view holders exist. The volume manager's static instance is cleared
 * before the app initialises storage. The mount broadcast is checked by advancing the main looper
 * in two steps on either side of the receiver's 2 s wait.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.Activity.SettingActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.UsbBroadcastReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import app.volume.VolumeManager;

/**
 * Storage: the settings' storage item lists this machine's volumes, choosing one moves the album folders there,
 * and a USB drive's mount broadcast refreshes the volumes once its 2 s wait has passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelectVolumePathDialogTest.AppFoldersOnEachVolume.class)
public class SelectVolumePathDialogTest {

    /** The system's part: the app's folder on each mounted volume, primary first (Robolectric gives the primary's only). */
    @Implements(className = "android.app.ContextImpl")
    public static class AppFoldersOnEachVolume extends ShadowContextImpl {
        /**
         * Builds one folder per volume, in the StorageManager's order, and creates it on disk. For
         * root /r and type "Pictures" it gives /r/Android/data/<package>/files/Pictures; a null
         * type stops at files.
         */
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            Context app = RuntimeEnvironment.getApplication();
            List<File> dirs = new ArrayList<>();
            for (StorageVolume volume : app.getSystemService(StorageManager.class).getStorageVolumes()) {
                File dir = new File(volume.getDirectory(), "Android/data/" + app.getPackageName() + "/files");
                dir = type == null ? dir : new File(dir, type);
                dir.mkdirs();
                dirs.add(dir);
            }
            return dirs.toArray(new File[0]);
        }
    }

    @Test
    public void listsTheVolumesAChoiceMovesTheFoldersAndAMountRefreshes() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        // Climbs three levels up from the app's files folder and uses that as the shared volume's
        // root.
        File shared = app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        mount(shared, "Shared storage", false);
        File usb = mount(ShadowEnvironment.addExternalDir("usb1"), "USB drive", true);
        // as at a process start: the volume manager keeps the first context it is given, here this test's app
        Field instance = VolumeManager.class.getDeclaredField("instance");
        // setAccessible lets the test write the field whatever its access; writing null before
        // init2 and initStorage makes them the first to hand the manager a context.
        instance.setAccessible(true);
        instance.set(null, null);
        app.init2();
        app.initStorage();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView volumes = open(settings);
        // Two entries: the shared volume and usb1.
        assertEquals(2, volumes.getAdapter().getItemCount());
        View usbItem = null;
        // The item order is not assumed; the USB item is found by the path text shown in it.
        for (int i = 0; i < 2; i++) {
            View item = volumes.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.volumePath)).getText().toString().equals(usb.getAbsolutePath())) {
                usbItem = item;
            }
        }
        // callOnClick returns true only if a click listener is set, so this also checks the item
        // is clickable.
        assertTrue(usbItem.callOnClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is stored as the volume's absolute path.
        assertEquals(usb.getAbsolutePath(), app.getSelectVolume());
        assertTrue(VolumeManager.getInstance().getPicturesDir().getAbsolutePath().startsWith(usb.getAbsolutePath()));
        assertTrue(VolumeManager.getInstance().getDocumentsDir().getAbsolutePath().startsWith(usb.getAbsolutePath()));

        // a second drive is plugged in: the system hands its broadcast to the manifest's receiver, which waits 2 s,
        // and to the volume manager's own, which refreshes at once
        File usb2 = mount(ShadowEnvironment.addExternalDir("usb2"), "USB drive 2", true);
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb2));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(mounted, 0);
        // The mount intent is sent explicitly to the first resolved receiver, which must be
        // UsbBroadcastReceiver.
        assertEquals(UsbBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
        app.sendBroadcast(mounted.setClassName(app, receivers.get(0).activityInfo.name));
        // 1900 ms is short of the 2 s wait, so the third volume here comes from the volume
        // manager's own receiver. The next 200 ms (2100 ms in all) passes the wait, and the count
        // stays 3, so the delayed refresh adds no duplicate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(3, VolumeManager.getInstance().getVolumes().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, VolumeManager.getInstance().getVolumes().size());
        // Reopening the dialog rebuilds its list from the refreshed volumes.
        assertEquals(3, open(settings).getAdapter().getItemCount());
        // the chosen drive stays the album's
        assertTrue(VolumeManager.getInstance().getPicturesDir().getAbsolutePath().startsWith(usb.getAbsolutePath()));
    }

    /**
     * A fixed volume is marked primary and a removable one not; root is returned so callers can
     * keep the mounted path.
     */
    private static File mount(File root, String description, boolean removable) {
        shadowOf(MirrorApplication.getInstance().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(description, root, description, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(!removable).setIsRemovable(removable).build());
        return root;
    }

    /** Presses the settings' storage item (after feedback, pair mode, fill mode, angle, codec, adaptive, compress, flip, network). */
    private static RecyclerView open(SettingActivity settings) {
        // Position 9 is the storage item; after scrolling, a second layout binds its view holder.
        RecyclerView list = layout(settings.findViewById(R.id.setting_activity_RecyclerView));
        list.scrollToPosition(9);
        layout(list);
        // Idling commits the dialog's fragment transaction so it appears among the fragments; if
        // several match, the last one is kept.
        assertTrue(list.findViewHolderForAdapterPosition(9).itemView.callOnClick());
        shadowOf(Looper.getMainLooper()).idle();
        SelectVolumePathDialog dialog = null;
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectVolumePathDialog) {
                dialog = (SelectVolumePathDialog) f;
            }
        }
        return layout(dialog.getView().findViewById(R.id.setting_activity_RecyclerView));
    }

    private static RecyclerView layout(RecyclerView list) {
        // Without an exact measure and layout, a RecyclerView has no children, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 1080);
        return list;
    }
}
