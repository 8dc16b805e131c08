/*
 * A confirmation dialog for an incoming connection request. Whichever constructor is used, init
 * stores the text and listeners and calls c_2.m().o().k().Z(true). It then schedules a one-shot
 * timer task that shows a timeout toast, dismisses, and calls Z(false). onCreate binds the text
 * and listeners to the layout. The back key routes through the deny listener. The timer is stopped
 * only by cancel().
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.c_2;

import j4.u_2;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 连接请求确认Dialog,15秒内未处理则超时关闭
 */
public class ConnectDialog extends Dialog {

    private String text;
    private View.OnClickListener acceptListener;
    private View.OnClickListener denyListener;
    private TextView mTextView;
    private ColorfulStrokeCard mAccept;
    private ColorfulStrokeCard mDeny;
    /**
     * java.util.Timer runs its task on its own background thread, so the timeout's toast, dismiss
     * and Z(false) run there.
     */
    private Timer timer;

    public ConnectDialog(Context context, String text, View.OnClickListener acceptListener, View.OnClickListener
        denyListener) {
        super(context);
        init(text, acceptListener, denyListener);
    }

    public ConnectDialog(Context context, int themeResId, String text, View.OnClickListener acceptListener, View
        .OnClickListener denyListener) {
        super(context, themeResId);
        init(text, acceptListener, denyListener);
    }

    protected ConnectDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                            String text, View.OnClickListener acceptListener, View.OnClickListener denyListener) {
        super(context, cancelable, cancelListener);
        init(text, acceptListener, denyListener);
    }

    private void init(String text, View.OnClickListener acceptListener, View.OnClickListener denyListener) {
        this.text = text;
        this.acceptListener = acceptListener;
        this.denyListener = denyListener;

        timer = new Timer();
        // Runs when the dialog is constructed, before it is shown. The matching Z(false) comes
        // from the timeout task or from cancelAndReset.
        c_2.m().o().k().Z(true);

        // 15秒后超时
        TimerTask task = new TimerTask() {
            public void run() {
                u_2.d().g(R.string.pair_time_out);
                dismiss();
                try {
                    c_2.m().o().k().Z(false);
                } catch (Exception e) {

                }
            }
        };
        // 15000 ms. The timer is cancelled only in cancel(), so a dismissal by another route
        // leaves the task scheduled.
        timer.schedule(task, 15000);

    }

    @Override
    public void cancel() {
        super.cancel();
        timer.cancel();
    }

    /**
     * Cancels the dialog and timer, then calls Z(false). Any exception from that chain is
     * swallowed.
     */
    public void cancelAndReset() {
        cancel();
        try {
            c_2.m().o().k().Z(false);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect);
        mTextView = findViewById(R.id.connect_dialog_text);
        mAccept = findViewById(R.id.accept);
        mDeny = findViewById(R.id.deny);
        mTextView.setText(text);
        // A null listener leaves that card with no click action.
        mAccept.setOnClickListener(acceptListener);
        mDeny.setOnClickListener(denyListener);
        mAccept.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下返回键传递ONCLICK事件
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Passing mDeny makes the back key look like a click on Deny. The null check keeps the
            // dismissal working without a listener.
            if (denyListener != null)
                denyListener.onClick(mDeny);
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
