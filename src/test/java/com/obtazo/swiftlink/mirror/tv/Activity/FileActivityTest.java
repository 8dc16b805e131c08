package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;
import com.obtazo.swiftlink.mirror.tv.album.MediaItemDisplayActivity;
import com.obtazo.swiftlink.mirror.tv.album.MusicPlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import app.volume.VolumeManager;

/**
 * Received files: the home card opens the file screen on the received folder; empty, it shows the empty view;
 * with a photo, a video, an mp3, a pdf, an APK and a text file it lists them with their type's icon, and each opens the
 * screen its type picks (the text file: the chooser of apps; the APK: the screen that helps install it, with its path);
 * the pdf's screen lists the file's two pages at their sizes and closes the file on leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    @Test
    public void receivedFilesAreListedByTypeAndOpenTheirScreens() throws Exception {
        MirrorApplication app = MirrorApplication.getInstance();
        File received = receivedFolder();

        FileActivity empty = open();
        assertEquals(0, list(empty).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.file_empty_text).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_guide_view).getVisibility());

        Map<String, Integer> icons = new HashMap<>();
        icons.put("photo.jpg", R.drawable.item_icon_photo);
        icons.put("clip.mp4", R.drawable.item_icon_video);
        icons.put("song.mp3", R.drawable.item_icon_music);
        icons.put("paper.pdf", R.drawable.item_icon_pdf);
        icons.put("note.txt", R.drawable.item_icon_file);
        icons.put("app.apk", R.drawable.item_icon_file);
        for (String name : icons.keySet()) {
            Files.write(new File(received, name).toPath(), new byte[] {1, 2, 3});
        }
        try (InputStream pdf = FileActivityTest.class.getResourceAsStream("/files/paper.pdf")) { // Letter, then A4 across
            Files.copy(pdf, new File(received, "paper.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        FileActivity files = open();
        RecyclerView list = list(files);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(View.GONE, files.findViewById(R.id.file_empty_text).getVisibility());
        assertEquals(View.VISIBLE, files.findViewById(R.id.layout_all_files).getVisibility());
        Map<String, String> opened = new HashMap<>();
        Intent pdfIntent = null;
        Intent apk = null;
        for (int i = 0; i < 6; i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            String name = ((TextView) item.findViewById(R.id.file_item_name)).getText().toString();
            ImageView icon = item.findViewById(R.id.file_item_icon);
            assertEquals(name, (int) icons.get(name), shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertTrue(item.callOnClick());
            Intent started = shadowOf(files).getNextStartedActivity();
            pdfIntent = name.equals("paper.pdf") ? started : pdfIntent;
            apk = name.equals("app.apk") ? started : apk;
            opened.put(name, started != null ? started.getComponent().getClassName()
                    : ShadowDialog.getLatestDialog().isShowing() ? "chooser" : null);
        }
        assertEquals(MediaItemDisplayActivity.class.getName(), opened.get("photo.jpg"));
        assertEquals(MediaItemDisplayActivity.class.getName(), opened.get("clip.mp4"));
        assertEquals(MusicPlayerActivity.class.getName(), opened.get("song.mp3"));
        assertEquals(PdfOpenActivity.class.getName(), opened.get("paper.pdf"));
        assertEquals("chooser", opened.get("note.txt"));
        assertEquals(ToExplorerActivity.class.getName(), opened.get("app.apk"));
        assertEquals(new File(received, "app.apk").getAbsolutePath(), apk.getStringExtra("KEY_FILE_PATH"));
        ToExplorerActivity explorer = Robolectric.buildActivity(ToExplorerActivity.class, apk).setup().get();
        assertEquals(app.getString(R.string.install_via_googleplay),
                ((TextView) explorer.findViewById(R.id.continue_text)).getText().toString());

        ActivityController<PdfOpenActivity> pdfScreen = Robolectric.buildActivity(PdfOpenActivity.class, pdfIntent).setup();
        PdfOpenActivity pdf = pdfScreen.get();
        RecyclerView pages = pdf.findViewById(R.id.activity_pdf_viewPager);
        assertEquals(2, pages.getAdapter().getItemCount());
        assertPage(pages, 0, 612.0 / 792);
        assertTrue(pdf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertPage(pages, 1, 842.0 / 595);
        pdfScreen.pause().stop().destroy(); // leaving closes the renderer and the file
    }

    /** The page at the position shows a bitmap as wide for its height as the PDF's page. */
    private static void assertPage(RecyclerView pages, int position, double widthByHeight) {
        layout(pages);
        ImageView page = pages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_pdf_page_imageView);
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        assertEquals(widthByHeight, (double) bitmap.getWidth() / bitmap.getHeight(), 0.01);
    }

    /** The received folder of the paired phone on the shared storage volume, as the app's storage start sets it up. */
    public static File receivedFolder() {
        MirrorApplication app = MirrorApplication.getInstance();
        File volume = app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary", volume,
                "Shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        app.init2();
        app.initStorage();
        File received = new File(VolumeManager.getInstance().getDocumentsDir(), AlbumDeviceManager.getInstance().getDevices().get(0).getName());
        received.mkdirs();
        return received;
    }

    /** As the home screen's File card opens it: the guide first when there are no received files. */
    private static FileActivity open() {
        Intent intent = new Intent(MirrorApplication.getInstance(), FileActivity.class)
                .putExtra("key_isShowGuide", !AlbumFileManager.getInstance().hasOtherFiles());
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(FileActivity activity) {
        return layout(activity.findViewById(R.id.files_activity_recyclerView));
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 1080);
        return list;
    }
}
