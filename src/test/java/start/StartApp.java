package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: starts the app under Robolectric as a TV would. Robolectric creates the
 * manifest's Application; this opens the manifest's launcher activity, follows the activities the app
 * starts itself, prints the showing activity and the texts of its visible views, and keeps the main
 * looper running for start.seconds (default 5) so that the servers the app starts answer meanwhile.
 * start.click names view ids (e.g. "agree", or "agree,accept") to click on each screen and dialog that has
 * them. As the system
 * would, it creates each service the app starts or binds, runs its start command and hands its
 * binder to the app's connection.
 * Not part of the test run: README's start command runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.ShadowHostContext.class)
public class StartApp {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The system's part of bindService: the service exists, and hands its binder, before the binding. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowHostContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            serviceFor(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /** Creates the service that the intent names, once, and hands its binder to the bindings. */
    static ServiceController<? extends Service> serviceFor(Intent i) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = i.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(i, 0);
            if (info == null) {
                return null;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(cls, i);
            } catch (ClassNotFoundException e) {
                System.out.println("[start] no service class " + component.getClassName());
                return null;
            }
            // created without running the looper, so that no binding is delivered before its service exists
            ReflectionHelpers.callInstanceMethod(controller, "attach");
            ReflectionHelpers.callInstanceMethod(controller, "invokeWhilePaused",
                    ReflectionHelpers.ClassParameter.from(String.class, "onCreate"),
                    ReflectionHelpers.ClassParameter.from(ReflectionHelpers.ClassParameter[].class, new ReflectionHelpers.ClassParameter[0]));
            services.put(component.getClassName(), controller);
            IBinder binder = controller.get().onBind(i);
            shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            System.out.println("[start] service " + component.getClassName());
        }
        return controller;
    }
    private int startId;

    private void idle() {
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    private void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = serviceFor(intent);
            if (controller != null) {
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        // a device has its own id, which Robolectric leaves empty
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5a7e0c1f9b3d2e41");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        Intent next = launch.setClassName(app, launchers.get(0).activityInfo.name);
        String[] clicks = System.getProperty("start.click", "").split(",");
        long seconds = Long.parseLong(System.getProperty("start.seconds", "5"));
        Activity current = null;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
                current = controller.get();
                idle();
                if (!current.isFinishing()) {
                    // the focus callback starts and binds services: the services are created
                    // before the looper hands the bindings over
                    current.onWindowFocusChanged(true);
                    idle();
                }
                show(current);
                if (press(current.getWindow().getDecorView(), clicks)) {
                    idle();
                }
                next = shadowOf(current).getNextStartedActivity();
                continue;
            }
            if (System.currentTimeMillis() >= end) {
                break;
            }
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && press(dialog.getWindow().getDecorView(), clicks)) {
                idle();
            }
            next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        System.out.println("[start] done after " + seconds + " s; showing " + current.getClass().getName());
    }

    /** Clicks each view of the window that start.click names. */
    private static boolean press(View window, String[] names) {
        boolean pressed = false;
        for (String name : names) {
            int id = window.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
            View target = id == 0 ? null : window.findViewById(id);
            if (target != null) {
                System.out.println("[start] click " + name);
                target.callOnClick();
                pressed = true;
            }
        }
        return pressed;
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
