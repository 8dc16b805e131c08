package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import java.nio.charset.StandardCharsets;

/**
 * Screen-density conversion and the device identifiers that the app's ids are built from.
 */
public class DensityUtil {

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The system's per-device id (Settings.Secure.ANDROID_ID); empty when it can't be read.
     */
    @SuppressLint("HardwareIds")
    public static String getPrimaryIdentifier(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The build's fingerprint, which tells devices of one model and firmware apart from others.
     */
    public static String getSecondaryIdentifier(Context context) {
        return Build.FINGERPRINT;
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
