package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A received file that is no photo, video, music or pdf goes to AppChooser: the apps that view
 * its type are listed, and the chosen one gets the file through the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class AppChooserTest {

    @Test
    public void textFileOffersTheViewerAndHandsItTheProviderUri() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "phone");
        dir.mkdirs();
        File text = new File(dir, "note.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        ComponentName viewer = new ComponentName("org.example.textviewer", "org.example.textviewer.ViewActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        assertTrue(AppChooser.openFile(activity, text));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        list.measure(600, 800);
        list.layout(0, 0, 600, 800);
        assertEquals(1, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(viewer, started.getComponent());
        assertEquals("text/plain", started.getType());
        assertEquals("content", started.getData().getScheme());
        assertEquals(activity.getPackageName() + ".fileProvider", started.getData().getAuthority());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(dialog.isShowing());
    }
}
