/*
 * Shows a permission explanation with cancel and go-to cards and, on go-to, asks the system for
 * the given permissions when any is still missing. Callers use showDialog, which stores the title,
 * text and permissions before the fragment is shown; onViewCreated then fills the views, adapts
 * them to a rotated screen and wires the cards. isDismissByBack tells a dismissal by a card apart
 * from one by back or an outside touch, so the cancel listener fires once in either case.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import app.util.DensityUtil;
import app.util.PermissionUtil;
import app.util.SpanUtil;

import app.media.DeviceUtils;

public class PermissionRequestDialog extends DialogFragment {

    private ColorfulStrokeCard mCancel;
    private ColorfulStrokeCard mGoTo;
    private TextView permissionContext,permissionTitle;

    private String permissionContextStr;
    private String permissionTitleStr;
    private String[] permissions;

    /**
     * Request code passed to requestPermissions by the go-to card.
     */
    private static final int PERMISSION_REQUEST_GRANT = 99;

    /**
     * Stays true unless a card is clicked; onDismiss reads it to decide whether to call the cancel
     * listener.
     */
    private boolean isDismissByBack = true;

    private View.OnClickListener mCancelListener;

    private ConstraintLayout mDialogContent;


    /**
     * Acts only when the screen is rotated, so mDialogContent, set in rotationView under the same
     * condition, is non-null here. Measures the root unconstrained and, if it is wider than
     * getMaxWidth, pads the content: an overflow under 100 dp is split evenly, anything larger
     * gets 10 px each side.
     */
    private void changeSize() {
        int angle = MirrorApplication.getInstance().getAngle();
        if (angle == 0)
            return;

        View view = getView();
        if(view == null)
            return;

        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View
                .MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentWidth = view.getMeasuredWidth();
        int maxWith = getMaxWidth();

        if(maxWith < contentWidth){
            int minPadding = DensityUtil.dpToPx(MirrorApplication.getInstance(),100);
            int top = DensityUtil.dpToPx(MirrorApplication.getInstance(),50);
            int bottom = DensityUtil.dpToPx(MirrorApplication.getInstance(),40);
            int l,r;
            // Example at density 1.5: minPadding is 150 px, and content 1100 px wide against a
            // 1026 px limit gives mL 74, so l and r are (150 − 74) / 2 = 38 px.
            int mL = contentWidth - maxWith;
            if(mL < minPadding){
                l = (minPadding - mL) / 2;
                r = l;
                mDialogContent.setPadding(l,top,r,bottom);
            }else{
                mDialogContent.setPadding(10,top,10,bottom);
            }

        }
    }

    /**
     * 95% of the shorter screen side, e.g. 1920 × 1080 gives (int)(1080 × 0.95) = 1026 px.
     */
    private int getMaxWidth() {
        Resources resources = MirrorApplication.getInstance().getResources();
        DisplayMetrics dm;
        dm = resources.getDisplayMetrics();
        int minSize = Math.min(dm.widthPixels, dm.heightPixels);
        int largestSize = (int) (minSize * 0.95);
        return largestSize;
    }


    private void listenerInit() {
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before dismiss so onDismiss does not call the listener a second time;
                // here it is called directly with the clicked view.
                isDismissByBack = false;
                dismiss();
                if(mCancelListener != null)
                    mCancelListener.onClick(view);
            }
        });

        mGoTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isDismissByBack = false;
                dismiss();
                // The whole array is requested once, as soon as one entry is found not granted; if
                // all are granted nothing is requested.
                if(permissions == null)
                    return ;
                try {
                    for (String permission : permissions) {
                        if (!PermissionUtil.checkPermissionGranted(getContext(), permission)) {
                            requestPermissions(permissions, PERMISSION_REQUEST_GRANT);
                            break;
                        }
                    }
                }catch (Exception e){
                }
            }
        });
    }

    private void viewInit(View view) {
        mCancel = view.findViewById(R.id.permission_request_cancel);
        mGoTo = view.findViewById(R.id.permission_request_go_to);
        permissionContext = view.findViewById(R.id.permission_request_content);
        permissionTitle = view.findViewById(R.id.permission_request_title);
        // Called after permissionContext is looked up because rotationView sets its width.
        rotationView(view);

        permissionContext.setText(permissionContextStr);
        permissionTitle.setText(permissionTitleStr);
        mGoTo.requestFocus();

        // Runs after the texts are set so the measurement includes them.
        changeSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        window.setBackgroundDrawableResource(R.color.dialog_background);
        View view = inflater.inflate(R.layout.dialog_permission_request,window.findViewById(android.R.id.content),false);

        //set dialog width and height
        window.setLayout(-1,-1);

        //使屏幕居中显示
        window.setGravity(Gravity.CENTER);
        //背景淡化
        window.setDimAmount(0.35f);

        return view;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached for back or outside dismissal; the listener then gets a null view, so it must
        // not rely on its argument.
        if(isDismissByBack){
            if(mCancelListener != null)
                mCancelListener.onClick(null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
        listenerInit();
    }

    protected void rotationView(View view){
        int angle = MirrorApplication.getInstance().getAngle();
        if(angle == 0)
            return;

        mDialogContent = view.findViewById(R.id.dialog_content);
        // Text width is the screen height minus 60 dp on each side, e.g. a 1080 px high screen at
        // density 1.5 gives 1080 − 180 = 900 px.
        int width = SpanUtil.getDisplayMetrics(getContext()).heightPixels - DeviceUtils.dpToPx(getContext(),60f) * 2;
        permissionContext.setWidth(width);
        mDialogContent.setRotation(angle);
    }

    /**
     * Same as the six-argument form with no cancel listener.
     */
    public void showDialog(String title, String context, String[] permissions, FragmentManager manager, String tag){
        showDialog(title,context,permissions,manager,tag,null);
    }


    public void showDialog(String title, String context, String[] permissions, FragmentManager manager, String tag, View.OnClickListener clickListener){
        // Fields are filled before show so onViewCreated can read them; permissions may be null,
        // in which case go-to only dismisses.
        this.permissions = permissions;
        this.permissionContextStr = context;
        this.permissionTitleStr = title;

        show(manager,tag);

        this.mCancelListener = clickListener;

    }
}
