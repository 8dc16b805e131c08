/*
 * A full-screen dialog that explains why permissions are needed and lets the user request them.
 * showDialog stores the title, body and permission array, then shows the fragment. onCreate
 * restores these from saved state after recreation and turns a null array into an empty one, and
 * onSaveInstanceState writes them back. onViewCreated fills the texts and then attaches the
 * listeners, in that order, because listenerInit uses the cards that viewInit finds. Go-to closes
 * the dialog and requests every permission, with request code 99, when any one of them is missing.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.c_2;
import androidx.fragment.app.i_2;

import com.obtazo.swiftlink.mirror.tv.R;

import j4.r_2;
import j4.u_2;

public class PermissionRequestDialog extends c_2 {
    /**
     * Never null once onCreate has run, so the click loop can iterate it without a check.
     */
    private String[] permissions;
    private TextView permissionContext;
    private TextView permissionTitle;
    private String permissionContextStr;
    private String permissionTitleStr;

    private ColorfulStrokeCard mCancel;
    private ColorfulStrokeCard mGoTo;

    private void listenerInit(){
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mGoTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the request is issued. The permission request is
                // still made through this fragment.
                dismiss();
                // The check runs for each permission. If any is missing the whole array is requested
                // once; otherwise a single toast is shown. An empty array only closes the dialog.
                boolean missing = false;
                for (String permission : permissions) {
                    if (!r_2.d(getContext(), permission))
                        missing = true;
                }
                if (missing)
                    requestPermissions(permissions, 99); //请求额外权限.重要!
                else if (permissions.length > 0){
                    u_2.d().h(getString(R.string.already_get_permission));
                }
            }
        });
    }

    private void viewInit(View view){
        mCancel = view.findViewById(R.id.permission_request_cancel);
        mGoTo = view.findViewById(R.id.permission_request_go_to);
        permissionContext = view.findViewById(R.id.permission_request_content);
        permissionTitle = view.findViewById(R.id.permission_request_title);
        permissionContext.setText(permissionContextStr);
        permissionTitle.setText(permissionTitleStr);
        // Focus starts on the go-to card, so a remote's confirm key triggers the request.
        mGoTo.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        window.setBackgroundDrawableResource(R.color.dialog_background);

        View view = inflater.inflate(R.layout.dialog_permission_request, (ViewGroup) window.findViewById(android.R.id.content), false);

        int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;

        int dialogHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setLayout(dialogWidth, dialogHeight);

        window.setGravity(Gravity.CENTER);

        //灰化值可以修改，0为透明。0.5是视频看起来明亮一半
        window.setDimAmount(0.35f);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
        listenerInit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the bundle is null, and the values set by showDialog remain. After
        // recreation a fresh instance starts empty and takes its values from the bundle.
        if (savedInstanceState != null) {
            permissions = savedInstanceState.getStringArray("permissions");
            permissionContextStr = savedInstanceState.getString("permissionContextStr");
            permissionTitleStr = savedInstanceState.getString("permissionTitleStr");
        }
        // Covers showDialog(null) and a bundle without the key. The click then iterates an empty
        // array and only closes the dialog.
        if (permissions == null) {
            permissions = new String[0];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or the values are lost on recreation.
        outState.putStringArray("permissions", permissions);
        outState.putString("permissionContextStr", permissionContextStr);
        outState.putString("permissionTitleStr", permissionTitleStr);
    }

    /**
     * The fields are set before show() because the fragment's lifecycle, which reads them, runs
     * after the show transaction.
     */
    public void showDialog(String requestTitle, String requestContext, String[] permissions, i_2 getSupportFragmentManager, String PERMISSION_REQUEST_DIALOG_TAG){
        this.permissions = permissions;
        permissionContextStr = requestContext;
        permissionTitleStr = requestTitle;
        show(getSupportFragmentManager, PERMISSION_REQUEST_DIALOG_TAG);
    }

}
