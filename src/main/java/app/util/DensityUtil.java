package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.util.TypedValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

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

    /**
     * The serial number of the user the app runs as.
     */
    public static String getAppIdentifier(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return String.valueOf(userManager.getSerialNumberForUser(Process.myUserHandle()));
    }

    /**
     * The 16-byte MD5 digest of the text's UTF-8 bytes; the bytes themselves if MD5 is unavailable.
     */
    public static byte[] md5(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return bytes;
        }
    }
}
