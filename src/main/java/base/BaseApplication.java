package base;

import android.app.Application;

/**
 * The Application base that MirrorApplication extends; the app's state and init stages are in
 * MirrorApplication.
 */
public class BaseApplication extends Application {
}
