/*
 * Shows short messages either as Android toasts or, when MirrorApplication reports a nonzero
 * angle, as a RoundedRectanglePopWindow on the given activity. Toast requests go through a Handler
 * created in init, which rebuilds them from a Bundle and reuses one shared Toast for text and
 * resource messages, so init must run before those calls. Keyed calls instead keep the last toast
 * or popup per key in a map and take it down before showing a new one. The class is a lazily
 * created process-wide singleton.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.ui.RoundedRectanglePopWindow;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ToastUtil {
    private static final Logger log = Logger.getLogger("ToastUtil");

    /**
     * Set by init and used for every toast and string lookup handled here.
     */
    private Context context;
    private Handler handler;
    /**
     * One Toast reused for text and resource messages, so a new message replaces the text of the
     * one on screen instead of queuing another.
     */
    private Toast toast;
    /**
     * Last Toast or popup shown per key by showKeyedToast; a new call with the same key replaces
     * the entry.
     */
    private ConcurrentHashMap<String,Object> toastMap = new ConcurrentHashMap<>();
    /**
     * Values of Message.what that tell the handler how to read the Bundle; any other value is
     * treated as a layout.
     */
    private static int MSG_TEXT = 1;
    private static int MSG_RES = 2;
    private static int MSG_VIEW = 3;


    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ToastUtil instance = null;

    public static ToastUtil getInstance() {
        if (instance == null) {
            synchronized (ToastUtil.class) {
                if (instance == null) {
                    instance = new ToastUtil();
                }
            }
        }
        return instance;
    }


    /**
     * Packs the resource id and a long duration into a Bundle under the keys the handler callback
     * reads; failures, such as a handler not yet made by init, are printed.
     */
    private void postLongResToast(int resId) {
        try {
            Message msg = handler.obtainMessage(MSG_RES);
            Bundle bundle = new Bundle();
            bundle.putInt("key_content", resId);
            bundle.putInt("key_duration", Toast.LENGTH_LONG);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postShortResToast(int resId) {
        try {
            Message msg = handler.obtainMessage(MSG_RES);
            Bundle bundle = new Bundle();
            bundle.putInt("key_content", resId);
            bundle.putInt("key_duration", Toast.LENGTH_SHORT);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postShortTextToast(String msg) {
        try {
            Message message = handler.obtainMessage(MSG_TEXT);
            Bundle bundle = new Bundle();
            bundle.putString("key_content", msg);
            bundle.putInt("key_duration", Toast.LENGTH_SHORT);
            message.setData(bundle);
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void init(Context context) {
        this.context = context;
        // The Handler is bound to the Looper of the thread calling init, so every message below is
        // handled on that thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Bundle bundle = message.getData();

                // A Bundle without this key gives 0, which is Toast.LENGTH_SHORT.
                int duration = bundle.getInt("key_duration");

                if (message.what == MSG_TEXT) { // 内容为字符串文本
                    try {
                        // Created once with the context from init; later messages only change its
                        // text and duration.
                        if (toast == null) {
                            toast = Toast.makeText(ToastUtil.this.context, bundle.getString("key_content"), duration);
                        } else {
                            toast.setText(bundle.getString("key_content"));
                            toast.setDuration(duration);
                        }
                        toast.show();
                    } catch (Exception ex) {
                        log.error("handleMessage - WHAT_TYPE_STRING; ex = " + ex.getMessage());
                    }
                } else if (message.what == MSG_RES) { // 内容为资源
                    try {
                        if (toast == null) {
                            toast = Toast.makeText(ToastUtil.this.context, ToastUtil.this.context.getString(bundle.getInt("key_content")), duration);
                        } else {
                            toast.setText(ToastUtil.this.context.getString(bundle.getInt("key_content")));
                            toast.setDuration(duration);
                        }
                        toast.show();
                    } catch (Exception ex) {
                        log.error("handleMessage - WHAT_TYPE_RES; ex = " + ex.getMessage());
                    }
                } else { // 内容为布局
                    // Layout messages inflate a fresh view into a new Toast each time instead of
                    // using the shared one.
                    int layout = bundle.getInt("key_layout");
                    int gravity = bundle.getInt("key_gravity");

                    View view = LayoutInflater.from(ToastUtil.this.context).inflate(layout, null);
                    Toast toast = new Toast(ToastUtil.this.context);
                    toast.setView(view);
                    toast.setGravity(gravity, 0, 0);
                    toast.setDuration(duration);
                    toast.show();
                }

                return true;
            }
        });
    }


    public void showLongToast(int resId,Activity activity) {
        // An angle of 0 takes the normal toast path; any other angle is passed to the popup.
        int angle = MirrorApplication.getInstance().getAngle();

        if(angle == 0){
            postLongResToast(resId);
            return;
        }

        try{
            RoundedRectanglePopWindow popWindow = new RoundedRectanglePopWindow(activity);
            popWindow.setInformation(activity.getString(resId), MirrorApplication.getInstance().getAngle());
            // 2000 here against 1000 in the short variants; popup errors are logged, not thrown.
            popWindow.showLongTimeAsDropCenter(activity.getWindow().getDecorView().getRootView(), 2000);
        }catch (Exception e){
            log.info("showLongToast "+e.getMessage());
        }

    }

    /**
     * Unlike the other show methods it ignores the angle and has no try block, so it needs init to
     * have run.
     */
    public void showLongTextToast(final String msg) {
        Message message = handler.obtainMessage(MSG_TEXT);
        Bundle bundle = new Bundle();
        bundle.putString("key_content", msg);
        bundle.putInt("key_duration", Toast.LENGTH_LONG);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    public void showShortToast(int resId, Activity activity) {
        int angle = MirrorApplication.getInstance().getAngle();

        if(angle == 0){
            postShortResToast(resId);
            return;
        }

        try{
            RoundedRectanglePopWindow popWindow = new RoundedRectanglePopWindow(activity);
            popWindow.setInformation(activity.getString(resId), MirrorApplication.getInstance().getAngle());
            popWindow.showLongTimeAsDropCenter(activity.getWindow().getDecorView().getRootView(), 1000);
        }catch (Exception e){
            log.info("showShortToast "+e.getMessage());
        }
    }

    public void showShortTextToast(String msg, Activity activity){
        int angle = MirrorApplication.getInstance().getAngle();

        if(angle == 0){
            postShortTextToast(msg);
            return;
        }

        try{
            RoundedRectanglePopWindow popWindow = new RoundedRectanglePopWindow(activity);
            popWindow.setInformation(msg, MirrorApplication.getInstance().getAngle());
            popWindow.showLongTimeAsDropCenter(activity.getWindow().getDecorView().getRootView(), 1000);
        }catch (Exception e){
            log.info("showShortToast "+e.getMessage());
        }
    }


    /**
     * Takes down what is shown under this key: a Toast (stored at angle 0) is cancelled, a popup
     * (stored at any other angle) dismissed.
     */
    private void dismissKeyed(String key) {
        // Nothing happens when the key has no entry or holds another type.
        Object old = toastMap.get(key);
        if(old instanceof Toast){
            ((Toast) old).cancel();
        } else if(old instanceof RoundedRectanglePopWindow){
            ((RoundedRectanglePopWindow) old).dismiss();
        }
    }

    /**
     * 可有key，防止toast连续出现
     */
    public void showKeyedToast(String key,int resId,Activity context) {
        int angle = MirrorApplication.getInstance().getAngle();

        if(angle == 0){
            // Repeated calls with the same key take the previous toast down first, so only the
            // latest one is visible.
            dismissKeyed(key);
            // Made and shown directly on the calling thread with the context from init, not
            // through the handler and not in the shared toast field.
            Toast keyedToast = Toast.makeText(this.context, this.context.getString(resId), Toast.LENGTH_SHORT);
            toastMap.put(key,keyedToast);
            keyedToast.show();

            return ;
        }

        try{

            // Runs inside the try, so a failure taking down the old entry is logged like a popup
            // failure.
            dismissKeyed(key);

            RoundedRectanglePopWindow popWindow = new RoundedRectanglePopWindow(context);
            popWindow.setInformation(context.getString(resId), MirrorApplication.getInstance().getAngle());
            // Stored before showing, so the next call with this key can dismiss it.
            toastMap.put(key,popWindow);
            popWindow.showLongTimeAsDropCenter(context.getWindow().getDecorView().getRootView(), 1000);
        }catch (Exception e){
            log.info("showShortToastItem "+e.getMessage());
        }
    }

    /** Short text toast; the same as showShortTextToast. */
    public void showToast(String msg, Activity activity) {
        showShortTextToast(msg, activity);
    }

    /** Short toast of a string resource; the same as showShortToast. */
    public void showToast(int resId, Activity activity) {
        showShortToast(resId, activity);
    }

    /**
     * Same as showShortToast, like the showToast overloads above.
     */
    public void showToastById(int resId, Activity activity) {
        showShortToast(resId, activity);
    }

    public void showMessage(String msg, Activity activity) {
        showShortTextToast(msg, activity);
    }
}
