package app.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public final class GlideUtil {

    /**
     * Glide's request manager for the context (the one generated for MyAppGlideModule).
     */
    public static RequestManager getManager(Context context) {
        return Glide.with(context);
    }

    public static RequestManager getManager(androidx.fragment.app.FragmentActivity activity) {
        return Glide.with(activity);
    }
}
