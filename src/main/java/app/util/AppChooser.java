/*
 * Opens a local file in another app. It builds a VIEW intent over a FileProvider content URI, with
 * the type taken from the file extension, and asks the package manager which activities can handle
 * it. If none can, it offers every launcher activity instead. The candidates go into a list
 * dialog. Tapping a row in the dialog sends a copy of the same intent explicitly to that activity,
 * then closes the dialog. Control runs openFile, then getMimeType, then showAppChooser, then
 * launchTarget on each click.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppChooser {

    /**
     * Returns true once the chooser dialog is shown. Returns false when no candidate activity was
     * found or when any step threw, for example when getUriForFile rejects the file.
     */
    public static boolean openFile(final Activity activity, File file) {
        try {
            // The authority is the package name plus ".fileProvider". If it does not match a
            // provider the app declares, getUriForFile throws and the method returns false.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
            String type = getMimeType(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            // Lets the receiving app read the content URI. launchTarget copies this intent, so the
            // flag reaches whichever app is picked.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PackageManager pm = activity.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT.
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            List<AppInfo> list = new ArrayList<>();
            // In this fallback every launcher activity is listed, and the VIEW intent is still
            // what gets sent to the one picked. Entries here are not deduplicated.
            if (resInfoList == null || resInfoList.isEmpty()) {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resInfoList = pm.queryIntentActivities(mainIntent, 0);
                for (ResolveInfo resolveInfo : resInfoList) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo == null) {
                        continue;
                    }
                    AppInfo item = new AppInfo();
                    item.label = resolveInfo.loadLabel(pm).toString();
                    item.icon = resolveInfo.loadIcon(pm);
                    item.packageName = activityInfo.packageName;
                    item.className = activityInfo.name;
                    list.add(item);
                }
            } else {
                List<String> appNames = new ArrayList<>();
                for (ResolveInfo resolveInfo : resInfoList) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo == null) {
                        continue;
                    }
                    AppInfo item = new AppInfo();
                    item.label = resolveInfo.loadLabel(pm).toString();
                    item.icon = resolveInfo.loadIcon(pm);
                    item.packageName = activityInfo.packageName;
                    item.className = activityInfo.name;
                	// The key joins the label and the package. Two activities both labeled
                	// "Viewer" in the same package show once, and the first one found wins. The
                	// same label from two different packages shows twice.
                	if (!appNames.contains(item.label+"+=+"+ item.packageName)){
                        appNames.add(item.label+"+=+"+ item.packageName);
                        list.add(item);
                    }
                }
            }
            if (list.isEmpty()) {
                return false;
            }
            showAppChooser(activity, intent, list);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String getMimeType(File file) {
        String ext = FileUtils.getExtension(file.getName());
        String type = null;
        if (ext != null) {
            MimeTypeMap myMme = MimeTypeMap.getSingleton();
            type = myMme.getMimeTypeFromExtension(ext.toLowerCase());
        }
        if (type == null) {
            type = "*/*";
        }
        return type;
    }

    private static void showAppChooser(Activity activity, Intent intent,  List<AppInfo> list) {
    	// Inflated without a root because the dialog supplies the parent view.
    	View view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_chooser, null);
    	RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
    	recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        // The listener captures the dialog, which already exists at this point, so a click can
        // dismiss it.
        AppListAdapter adapter = new AppListAdapter(activity, list, new AppListAdapter.OnAppClickListener() {
            @Override
            public void onAppClick(final AppInfo data) {
                launchTarget(intent, activity, dialog, data);
            }
        });
        recyclerView.setAdapter(adapter);
        dialog.show();
        // The window is read after show(). setLayout takes pixels, so the width is a fixed 600
        // pixels regardless of density.
        Window window = dialog.getWindow();
        if (window != null) {
        	window.setLayout(600, WindowManager.LayoutParams.WRAP_CONTENT);
        	window.setGravity(Gravity.CENTER);
        }
    }

    private static void launchTarget(Intent originIntent, Activity activiy, AlertDialog dialog, AppInfo data) {
    	try {
    		// Works on a copy so the shared intent stays unchanged for later clicks, while data,
    		// type and the read grant carry over.
    		Intent intent = new Intent(originIntent);
    		intent.setClassName(data.packageName, data.className);
            activiy.startActivity(intent);
            // The dialog is dismissed only after startActivity succeeds. If it throws, the catch
            // leaves the dialog open so another app can be picked.
            if (dialog != null) {
                dialog.dismiss();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
}
