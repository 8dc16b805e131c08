/*
 * Starts a bare, title-less activity whose only job is to hand one permission name and one toast
 * string-resource id to PermissionUtil.requestPermission and then close itself. Callers use the
 * static starter, which packs both values into intent extras that onCreate reads back.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.obtazo.swiftlink.mirror.tv.R;

import app.util.PermissionUtil;

/**
 * 动态权限申请
 */
public class RequestPermissionActivity extends Activity {

    /**
     * Extra keys shared by the starter and onCreate; both sides must use the same pair of names.
     */
    private static final String KEY_PERMISSION = "key_permission";
    private static final String KEY_PERMISSION_TOAST = "key_permission_toast";

    public static void startPermissionRequest(Context context,String permission,int toastResId) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.putExtra(KEY_PERMISSION,permission);
        intent.putExtra(KEY_PERMISSION_TOAST,toastResId);
        // NEW_TASK lets the starter be called with a non-Activity Context, such as the application
        // or a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A missing toast extra reads as 0. finish() is called right after the request call
        // returns, and this activity does not override onRequestPermissionsResult itself.
        PermissionUtil.requestPermission(RequestPermissionActivity.this,null,getIntent().getStringExtra(KEY_PERMISSION),getIntent().getIntExtra(KEY_PERMISSION_TOAST,0));
        finish();
    }
}
