/*
 * Wraps runtime permission checks around the app's own record of which permissions were already
 * requested. checkAndRequestOrToast returns true when the permission is held and otherwise starts
 * a request and returns false. requestPermission then either shows the system dialog through the
 * fragment or activity and records the request in MirrorApplication, or, when
 * canShowPermissionDialog says the dialog can't appear, opens this app's settings page with an
 * optional toast.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

public class PermissionUtil {

    /**
     * One code for both the permission dialog result and the return from the settings page, so the
     * caller's result handlers can recheck in either case.
     */
    public static final int PERMISSIONS_REQUEST = 99;

    public static boolean checkWritePermission(Activity activity, Fragment fragment) {
        return checkAndRequestOrToast(activity, fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.error_no_storage_permission);
    }

    /**
     * Below Android M permissions count as granted; an exception during the check counts as not
     * granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = false;
        try {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    (ContextCompat.checkSelfPermission(context, permission) ==
                            PackageManager.PERMISSION_GRANTED)) {
                hasPermission = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasPermission;
    }

    public static boolean checkAndRequestOrToast(Activity activity, Fragment fragment,
                                                 String permission, int toastStringId) {
        // A false result means a request or settings screen was started, and the answer arrives
        // later through the result callbacks.
        if (hasPermission(activity, permission)) {
            return true;
        } else {
            requestPermission(activity, fragment, permission, toastStringId);
            return false;
        }
    }

    public static void requestPermission(Activity activity, Fragment fragment,
                                         String permission, int toastStringId) {
        // Does nothing below M, where hasPermission already reports true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (canShowPermissionDialog(activity, permission)) {
                String[] permissions = new String[]{permission};
                if (fragment != null) {
                    fragment.requestPermissions(permissions, PERMISSIONS_REQUEST);
                } else {
                    activity.requestPermissions(permissions, PERMISSIONS_REQUEST);
                }
                // Recorded so a later call can tell a permission never asked for from one already
                // refused.
                MirrorApplication.getInstance().setIsPermissionRequested(permission);
            } else {
                toSelfSetting(activity, fragment);
                if (toastStringId != 0) {
                    ToastUtil.getInstance().showShortToast(toastStringId);
                }
            }
        }
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after a
     * permanent refusal, so the app's record separates the two: never requested gives true, while
     * requested with no rationale gives false, which sends the user to settings.
     */
    public static boolean canShowPermissionDialog(Activity activity, String permission) {
        return !MirrorApplication.getInstance().isPermissionRequest(permission) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * 跳转到本App的权限设置界面
     */
    private static void toSelfSetting(Activity activity, Fragment fragment) {
        Context context;
        // The fragment's context is used only while it is attached, since getContext returns null
        // otherwise; the null check below covers a missing activity too.
        if (fragment != null && fragment.isAdded()) {
            context = fragment.getContext();
        } else {
            context = activity;
        }
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            try {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, PERMISSIONS_REQUEST);
                } else {
                    activity.startActivityForResult(intent, PERMISSIONS_REQUEST);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
