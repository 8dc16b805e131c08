/*
 * Checks runtime permissions and requests them. A permission is asked for through the system
 * prompt only while the prompt can still appear; otherwise the user is sent to the app's settings
 * page with an optional toast. Requests are recorded in MirrorApplication, so each permission's
 * first request always goes to the system prompt. Also shows the storage permission dialog.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.PermissionRequestDialog;

public class PermissionUtil {

    /**
     * True if the app has never recorded a request for this permission, or if the system says a
     * rationale should be shown. False means the permission was asked for before and the system
     * will not prompt again.
     */
    public static boolean shouldShowRationale(Activity activity, String permissionName) {
        return (!MirrorApplication.getInstance().isPermissionRequested(permissionName))
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
    }

    public static PermissionRequestDialog showStoragePermissionDialog(Context context, FragmentManager fragmentManager) {
        PermissionRequestDialog dialog = new PermissionRequestDialog();
        // The [PRODUCT_NAME] placeholder in the content text is replaced by the app name. Both
        // overloads request write and read external storage and differ only in the click listener.
        dialog.showDialog(context.getString(R.string.storage_permission_title),
                context.getString(R.string.storage_permission_content).replace("[PRODUCT_NAME]", context.getString(R.string.app_name)),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                fragmentManager,
                null);
        return dialog;
    }


    public static PermissionRequestDialog showStoragePermissionDialog(Context context, FragmentManager fragmentManager, View.OnClickListener onClickListener) {
        PermissionRequestDialog dialog = new PermissionRequestDialog();
        dialog.showDialog(context.getString(R.string.storage_permission_title),
                context.getString(R.string.storage_permission_content).replace("[PRODUCT_NAME]", context.getString(R.string.app_name)),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                fragmentManager,
                null,
                onClickListener);
        return dialog;
    }

    /**
     * Returns false both when the permission is denied and when the check throws.
     */
    public static boolean checkPermissionGranted(Context context, String permission) {
        try {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uses request code 99 for both the permission request and the settings screen. The request is
     * issued through the fragment when one is given, and recorded afterwards, so later calls
     * depend on the system's rationale answer. A deniedMsgId of 0 suppresses the toast.
     */
    public static void requestPermission(Activity activity, Fragment fragment, String permission, int deniedMsgId) {
        if (PermissionUtil.shouldShowRationale(activity, permission)) {
            String[] permissionArray = new String[]{permission};
            if (fragment != null) {
                fragment.requestPermissions(permissionArray, 99);
            } else {
                activity.requestPermissions(permissionArray, 99);
            }
            MirrorApplication.getInstance().setPermissionRequested(permission);
        } else {
            openAppSettings(activity, fragment);
            if (deniedMsgId != 0) {
                ToastUtil.getInstance().showShortToast(deniedMsgId, activity);
            }
        }
    }

    private static void openAppSettings(Activity activity, Fragment fragment) {
        Context context = null;
        // A fragment that is not attached yields no context, so the activity is used instead. The
        // intent is still launched from the fragment.
        if (fragment != null && fragment.isAdded()) {
            context = fragment.getContext();
        } else {
            context = activity;
        }

        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            try {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, 99);
                } else {
                    activity.startActivityForResult(intent, 99);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
