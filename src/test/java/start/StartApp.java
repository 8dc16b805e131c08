package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: starts the app under Robolectric as a TV would. Robolectric creates the
 * manifest's Application; this opens the manifest's launcher activity, follows the activities the app
 * starts itself, prints the showing activity and the texts of its visible views, and keeps the main
 * looper running for start.seconds (default 5) so that the servers the app starts answer meanwhile.
 * start.click names a view id (e.g. "agree") to click on each screen that has it.
 * Not part of the test run: README's start command runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        Intent next = launch.setClassName(app, launchers.get(0).activityInfo.name);
        String click = System.getProperty("start.click", "");
        long seconds = Long.parseLong(System.getProperty("start.seconds", "5"));
        List<ActivityController<? extends Activity>> open = new ArrayList<>();
        Activity current = null;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
                open.add(controller);
                current = controller.get();
                shadowOf(Looper.getMainLooper()).idle();
                if (!current.isFinishing()) {
                    controller.windowFocusChanged(true);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                show(current);
                if (!click.isEmpty()) {
                    int id = current.getResources().getIdentifier(click, "id", app.getPackageName());
                    View target = id == 0 ? null : current.findViewById(id);
                    if (target != null) {
                        System.out.println("[start] click " + click);
                        target.performClick();
                    }
                }
                next = shadowOf(current).getNextStartedActivity();
                continue;
            }
            if (System.currentTimeMillis() >= end) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        System.out.println("[start] done after " + seconds + " s; showing " + current.getClass().getName());
    }

    private static void show(Activity activity) {
        System.out.println("[start] showing " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity.getWindow() != null) {
            texts(activity.getWindow().getDecorView(), "  ");
        }
    }

    private static void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                String id = "";
                try {
                    id = view.getResources().getResourceEntryName(view.getId()) + ": ";
                } catch (RuntimeException noName) {
                    // a view without an id, or with one made at run time
                }
                System.out.println("[start]" + indent + id + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }
}
