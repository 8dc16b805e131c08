/*
 * Lets code without an Activity at hand ask for a runtime permission. The static helper starts
 * this full-screen, title-less activity with the permission and a toast string id as extras, and
 * onCreate passes them to PermissionUtil and finishes.
 */
package com.obtazo.swiftlink.mirror.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.obtazo.swiftlink.mirror.tv.util.PermissionUtil;

public class RequestPermissionActivity extends Activity {

    public static void requestPermission(Context context, String permission, int toastStringId) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.putExtra("key_permission", permission);
        intent.putExtra("key_permission_toast", toastStringId);
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as a
        // service or application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // A missing toast id arrives as 0. The activity finishes right after this call and does
        // not wait for a result.
        PermissionUtil.requestPermission(
                this,
                null,
                getIntent().getStringExtra("key_permission"),
                getIntent().getIntExtra("key_permission_toast", 0)
        );

        finish();
    }

}
