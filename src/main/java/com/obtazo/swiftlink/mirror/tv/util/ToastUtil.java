/*
 * Shows toasts on the thread that ran init by sending each request as a Handler message. The show
 * methods pack text, a string resource or a layout id, plus gravity and duration, into a Bundle.
 * The callback built in init reads the what code to choose plain text, resource text or an
 * inflated custom view. init must run before any show call, since it sets mHandler and mContext.
 * Messages go to the Looper of init's thread, so show methods may be called from other threads.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private volatile static ToastUtil sInstance;

    /**
     * Builds every toast and inflates custom layouts; it is kept for as long as the singleton
     * lives.
     */
    private Context mContext;

    private Handler mHandler;

    private static int WHAT_TYPE_STRING = 1;

    private static int WHAT_TYPE_RES = 2;

    private static int WHAT_TYPE_CUSTOM = 3;

    /**
     * Holds a String for WHAT_TYPE_STRING messages and an int resource id for WHAT_TYPE_RES.
     */
    private static final String KEY_CONTENT = "key_content";

    private static final String KEY_DURATION = "key_duration";

    private static final String KEY_LAYOUT = "key_layout";

    private static final String KEY_GRAVITY = "key_gravity";

    public static ToastUtil getInstance() {
        if (null == sInstance) {
            synchronized (ToastUtil.class) {
                if (null == sInstance) {
                    sInstance = new ToastUtil();
                }
            }
        }
        return sInstance;
    }

    public void init(Context appContext) {
        this.mContext = appContext;
        // This constructor binds the handler to the calling thread's Looper, which must exist, and
        // every toast is then built on that thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                int duration = bundle.getInt(KEY_DURATION);
                if (msg.what == WHAT_TYPE_STRING) {
                    String content = bundle.getString(KEY_CONTENT);
                    Toast.makeText(mContext, content, duration).show();
                } else if (msg.what == WHAT_TYPE_RES) {
                    int strId = bundle.getInt(KEY_CONTENT);
                    Toast.makeText(mContext, mContext.getString(strId), duration).show();
                } else {
                    // Any what code other than 1 or 2 takes this branch: the layout is inflated
                    // without a parent and placed by gravity with zero offsets.
                    int layoutId = bundle.getInt(KEY_LAYOUT);
                    int gravity = bundle.getInt(KEY_GRAVITY);
                    View view = LayoutInflater.from(mContext).inflate(layoutId, null);
                    Toast customToast = new Toast(mContext);
                    customToast.setView(view);
                    customToast.setGravity(gravity, 0, 0);
                    customToast.setDuration(duration);
                    customToast.show();
                }
                return true;
            }
        });
    }

    /**
     * @param content toast content
     *                duration: short
     */
    public void showShortToast(String content) {
        // Before init, mHandler is null. This method and both resource variants catch and print
        // the resulting exception, while showLongToast(String) and the custom methods let it
        // propagate.
        try {
            Message msg = mHandler.obtainMessage(WHAT_TYPE_STRING);
            Bundle bundle = new Bundle();
            bundle.putString(KEY_CONTENT, content);
            bundle.putInt(KEY_DURATION, Toast.LENGTH_SHORT);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @param content
     * duration: long
     */
    public void showLongToast(String content) {
        Message msg = mHandler.obtainMessage(WHAT_TYPE_STRING);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CONTENT, content);
        bundle.putInt(KEY_DURATION, Toast.LENGTH_LONG);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * @param resId
     * duration: short
     */
    public void showShortToast(int resId) {
        try {
            Message msg = mHandler.obtainMessage(WHAT_TYPE_RES);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_CONTENT, resId);
            bundle.putInt(KEY_DURATION, Toast.LENGTH_SHORT);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @param resId
     * duration: long
     */
    public void showLongToast(int resId) {
        try {
            Message msg = mHandler.obtainMessage(WHAT_TYPE_RES);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_CONTENT, resId);
            bundle.putInt(KEY_DURATION, Toast.LENGTH_LONG);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showCustomShortToast(int customLayout, int gravity) {
        Message msg = mHandler.obtainMessage(WHAT_TYPE_CUSTOM);
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_LAYOUT, customLayout);
        bundle.putInt(KEY_GRAVITY, gravity);
        bundle.putInt(KEY_DURATION, Toast.LENGTH_SHORT);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void showCustomLongToast(int customLayout, int gravity) {
        Message msg = mHandler.obtainMessage(WHAT_TYPE_CUSTOM);
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_LAYOUT, customLayout);
        bundle.putInt(KEY_GRAVITY, gravity);
        bundle.putInt(KEY_DURATION, Toast.LENGTH_LONG);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }


}
