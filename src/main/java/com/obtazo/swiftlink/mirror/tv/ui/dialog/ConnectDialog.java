/*
 * Asks the user to accept or deny an incoming connection, showing the given text and wiring
 * caller-supplied click listeners to accept, deny and an optional "more settings" link.
 * Construction marks the MirrorManager controller as pairing and, when autoCancel is set, starts a
 * 16-second timer that dismisses the dialog, posts a ConsentHolder with AuthResult.Deny on the
 * EventBus and clears the pairing flag. onCreate builds the full-screen view, rotates it by the
 * application angle and, for non-zero angles, shrinks margins so it fits. Back acts as deny, and
 * cancelAndReset stops the timer and clears pairing.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import java.util.Timer;
import java.util.TimerTask;

import app.util.AuthResult;
import app.util.ConsentHolder;
import app.util.DensityUtil;

public class ConnectDialog extends Dialog {
    private View.OnClickListener acceptListener, denyListener, moreListener;
    private ColorfulStrokeCard mAccept, mDeny;
    private TextView mMoreSetting;
    private String text;
    private String TAG = "ConnectDialog";
    private View mDialogContent;
    /**
     * Read inside init, so every constructor assigns it before calling init.
     */
    private boolean autoCancel;
    /**
     * Created for every instance, but a task is scheduled on it only when autoCancel is true.
     */
    private Timer timer;
    private TextView mTextView;

    public ConnectDialog(@NonNull Context context, int themeResId, String text, View.OnClickListener acceptListener, View.OnClickListener denyListener) {
        super(context, themeResId);
        autoCancel = true;
        init(text, acceptListener, denyListener, null);
    }

    public ConnectDialog(@NonNull Context context, String text, View.OnClickListener acceptListener, View.OnClickListener denyListener, View.OnClickListener moreListener) {
        super(context);
        autoCancel = true;
        init(text, acceptListener, denyListener, moreListener);
    }

    /**
     * The only constructor that lets the caller turn off the timeout; all the others set
     * autoCancel to true.
     */
    public ConnectDialog(@NonNull Context context, String text, View.OnClickListener acceptListener, View.OnClickListener denyListener, boolean autoCancel) {
        super(context);
        this.autoCancel = autoCancel;
        init(text, acceptListener, denyListener, null);
    }

    protected ConnectDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener, String text, View.OnClickListener acceptListener, View.OnClickListener denyListener) {
        super(context, cancelable, cancelListener);
        autoCancel = true;
        init(text, acceptListener, denyListener, null);
    }

    private void changeSize() {
        // Only rotated content is resized; at angle 0 the layout stays as inflated.
        if (MirrorApplication.getInstance().getAngle() == 0) return;
        Window window = getWindow();

        View contentView = window.getDecorView();
        // Measuring with UNSPECIFIED specs yields the width the content wants with no limit, which
        // is then compared with the screen bound.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int width = contentView.getMeasuredWidth();

        int maxWidth = getMaxWidth();
        if (maxWidth < width) {
            int textWidth = DensityUtil.dpToPx(MirrorApplication.getInstance(), 200);
            int buttonWidth = DensityUtil.dpToPx(MirrorApplication.getInstance(), 180);
            // Example at a density of 1: a 1920x1080 screen gives a maximum of 1026, so a measured
            // width of 1200 leaves deset at 174, which is under the 180 px button width, so the
            // text margins become (200-174)/2 = 13 and the outer button margins become (180-174)/2
            // = 3.
            int deset = width - maxWidth;

            ConstraintLayout.LayoutParams textViewLayoutParams = (ConstraintLayout.LayoutParams) mTextView.getLayoutParams();
            ConstraintLayout.LayoutParams acceptCardLayoutParams = (ConstraintLayout.LayoutParams) mAccept.getLayoutParams();
            ConstraintLayout.LayoutParams denyCardLayoutParams = (ConstraintLayout.LayoutParams) mDeny.getLayoutParams();
            if (deset < buttonWidth) {
                textViewLayoutParams.leftMargin = textViewLayoutParams.rightMargin = (textWidth - deset) / 2;
                denyCardLayoutParams.rightMargin = acceptCardLayoutParams.leftMargin = (buttonWidth - deset) / 2;
            } else {
                // Once the overflow reaches the button width, the side margins are set to zero
                // instead of going negative.
                textViewLayoutParams.rightMargin = textViewLayoutParams.leftMargin = acceptCardLayoutParams.leftMargin = denyCardLayoutParams.rightMargin = 0;
            }
            // Setting the params back is what makes the changed margins apply on the next layout.
            mTextView.setLayoutParams(textViewLayoutParams);
            mAccept.setLayoutParams(acceptCardLayoutParams);
            mDeny.setLayoutParams(denyCardLayoutParams);
        }
    }

    /**
     * 获取对话框最大宽度
     */
    private int getMaxWidth() {
        DisplayMetrics dm = MirrorApplication.getInstance().getResources().getDisplayMetrics();
        // Uses the smaller screen side so the limit holds whether the rotated width runs across or
        // down the screen; 1920x1080 gives 1080 * 0.95 = 1026.
        int height = Math.min(dm.widthPixels, dm.heightPixels);
        int width = (int) (height * 0.95);
        return width;
    }

    private void init(String text, View.OnClickListener acceptListener, View.OnClickListener denyListener, View.OnClickListener moreListener) {
        this.text = text;
        this.acceptListener = acceptListener;
        this.denyListener = denyListener;
        this.moreListener = moreListener;
        timer = new Timer();

        // Set on every construction, even before show(); in this class only the timeout task and
        // cancelAndReset clear it.
        MirrorManager.getInstance().getController().setPairingDevice(true);
        if (autoCancel) {
            TimerTask o = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own background thread, not the UI thread.
                    ConnectDialog.this.dismiss();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ConsentHolder(AuthResult.Deny));
                    try {
                        // Any exception while clearing the pairing flag is swallowed.
                        MirrorManager.getInstance().getController().setPairingDevice(false);
                    } catch (Exception e) {

                    }
                }
            };
            // The delay is 16 * 1000 ms counted from construction, not from show().
            timer.schedule(o, 16 * 1000);
        }
    }

    private void rotationView() {
        int angle = MirrorApplication.getInstance().getAngle();
        if (angle == 0) {
            return;
        }
        mDialogContent.setRotation(angle);
    }

    @Override
    public void cancel() {
        // Also stops the pending timeout task; a plain dismiss() leaves it scheduled.
        super.cancel();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * cancel() stops the timer first, then the pairing flag is cleared; an exception there is only
     * printed.
     */
    public void cancelAndReset() {
        cancel();
        Log.d(TAG, "cancelAndReset");
        try {
            MirrorManager.getInstance().getController().setPairingDevice(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect);
        // An alpha of 0 makes the window background fully transparent, so only the layout draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00ffffff));

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        mDialogContent = findViewById(R.id.dialog_content);
        mTextView = findViewById(R.id.connect_dialog_text);
        mAccept = findViewById(R.id.accept);
        mDeny = findViewById(R.id.deny);
        mMoreSetting = findViewById(R.id.more_setting);

        // Needs mDialogContent, which is found just above.
        rotationView();
        mAccept.requestFocus();

        mAccept.setOnClickListener(acceptListener);
        mDeny.setOnClickListener(denyListener);
        mTextView.setText(text);

        if (moreListener != null) {
            // setPaintFlags replaces the existing flags with the underline flag alone.
            mMoreSetting.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            mMoreSetting.setOnClickListener(moreListener);
            mMoreSetting.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The link text is white while focused and black otherwise.
                    mMoreSetting.setTextColor(hasFocus? MirrorApplication.getInstance().getColor(R.color.white):
                            MirrorApplication.getInstance().getColor(R.color.black));
                }
            });

        } else {
            mMoreSetting.setVisibility(View.GONE);
        }
        // Runs last because it measures the decor view after the content, the text and the
        // possibly hidden link are in place.
        changeSize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled as deny: the dialog is dismissed and the deny listener is called with
        // the deny card as the clicked view, and returning true reports the key as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == event.ACTION_DOWN) {
            dismiss();
            if (denyListener != null) {
                denyListener.onClick(mDeny);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
