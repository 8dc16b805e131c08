package app.util;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideUtil {

    /**
     * The cast holds only if Glide returns an AppRequestManager; otherwise it throws
     * ClassCastException.
     */
    public static AppRequestManager getManager(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager getManager(androidx.fragment.app.FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }
}
