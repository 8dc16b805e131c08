/*
 * Stores two album settings, the show time and the order mode, in a private preferences file and
 * serves them to remote clients. Requests arrive either as parsed HTTP requests through
 * handleRequest or as raw socket text through processSocketRequest. Socket requests are first
 * checked for a paired Device-Id header. Both paths go to the same private setters and getters.
 * Every successful save notifies the registered SettingListeners with the preference key and the
 * new value, and init must run before any read or write.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.album.http.ApiResult;
import com.obtazo.swiftlink.mirror.tv.album.order.OrderMode;
import app.status.ResultCode;
import app.util.SharedPrefs;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 相册设置管理器
 */
public class AlbumSettingManager {

    /**
     * Called synchronously on the thread that saved the setting, with showTimeKey plus an Integer
     * or orderModeKey plus an OrderMode.
     */
    public interface SettingListener {
        void onSettingChanged(String key, Object value);
    }

    /**
     * Preference keys that are also passed to listeners so they can tell which setting changed.
     */
    public static String showTimeKey = "key_show_time";
    public static String orderModeKey = "key_order_mode";
    private Context context;
    private SharedPrefs prefs;
    private CopyOnWriteArraySet<SettingListener> listeners = new CopyOnWriteArraySet<>();
    private static volatile AlbumSettingManager instance;

    public static String getDeviceId(String message) {
        String deviceId = getHeaderValue(message, "Device-Id");
        return deviceId;
    }

    /**
     * Scans the lines for the first one that contains Key, ignoring case, and returns the text
     * after that line's last colon. For example, "Device-Id: ab12" gives "ab12". It returns ""
     * when no line matches, or when message is null, because the exception is caught.
     */
    public static String getHeaderValue(String message, String Key) {
        String deviceId = "";
        try {
            String[] lines = message.split("\n");
            for (String line : lines) {
                if (line.toLowerCase().contains(Key.toLowerCase())) {
                    String[] strs = line.split(":");
                    deviceId = strs[strs.length - 1].trim();
                    break;
                }
            }
        } catch (Exception ex) {
            String msg = "exception on getHeaderValue, ";
            msg += "message = " + message + "; \n";
            msg += "Key = " + Key + "; \n";
            msg += "Ex = " + ex;
            Log.d("AlbumSettingManager", msg);
        }

        return deviceId;
    }

    private AlbumSettingManager() {
    }

    public static AlbumSettingManager getInstance() {
        if (instance == null) {
            synchronized (AlbumSettingManager.class) {
                if (instance == null) {
                    instance = new AlbumSettingManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any get or save, because prefs stays null until then.
     */
    public void init(Context context) {
        this.context = context;
        prefs = new SharedPrefs(context, "pref_file_application", Context.MODE_PRIVATE);
    }

    /**
     * Matching uses prefixes, so extra path or query text after a known route still reaches that
     * route.
     */
    public httpd.HttpServer.ApiResponse handleRequest(httpd.HttpServer.ApiRequest request) {
        String uri = request.getUri();
        if (uri.startsWith("/setting/show-time/set")) {
            String timeStr = request.getParams().get("time");
            return setShowTime(timeStr);
        } else if (uri.startsWith("/setting/show-time/get")) {
            return buildShowTimeResponse();
        } else if (uri.startsWith("/setting/order-mode/set")) {
            String mode = request.getParams().get("mode");
            return setOrderMode(mode);
        } else if (uri.startsWith("/setting/order-mode/get")) {
            return buildOrderModeResponse();
        }
        return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + uri);
    }

    /**
     * 处理来自6001Socket的请求
     */
    public httpd.HttpServer.ApiResponse processSocketRequest(String url, String message) {
        try {
            // Requests without a Device-Id give code 3, and those from a device AlbumDeviceManager
            // does not know give UnPairedClient; only paired devices reach a setting.
            String deviceId = getDeviceId(message);
            Log.d("AlbumSettingManager", "processFromSocket6001, DeviceId: " + deviceId + "; url info: " + url);
            if (!TextUtils.isEmpty(deviceId)) {
                if (AlbumDeviceManager.getInstance().hasDevice(deviceId)) {
                    // The route runs from "/setting/" to the next space. For example, "GET
                    // /setting/order-mode/set?mode=1 HTTP/1.1" gives uri
                    // "/setting/order-mode/set?mode=1", and the mode is "1".
                    int a_start = url.indexOf("/setting/");
                    int a_end = url.indexOf(" ", a_start);
                    // a_end is -1 when no space follows "/setting/", which means the request line
                    // cannot be split.
                    if (a_end < a_start) {
                        return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + url);
                    }
                    String uri = url.substring(a_start, a_end);
                    String mode = "";
                    // A parameter is read only when its name appears after position 0 and before
                    // the end of the route; its value runs up to that same space, so it must be
                    // the last parameter.
                    int b_start = url.indexOf("mode=");
                    if (b_start > 0 && a_end > b_start) {
                        b_start += 5;
                        mode = url.substring(b_start, a_end);
                    }
                    String time = "";
                    b_start = url.indexOf("time=");
                    if (b_start > 0 && a_end > b_start) {
                        b_start += 5;
                        time = url.substring(b_start, a_end);
                    }

                    if (uri.startsWith("/setting/show-time/set")) {
                        return setShowTime(time);
                    } else if (uri.startsWith("/setting/show-time/get")) {
                        return buildShowTimeResponse();
                    } else if (uri.startsWith("/setting/order-mode/set")) {
                        return setOrderMode(mode);
                    } else if (uri.startsWith("/setting/order-mode/get")) {
                        return buildOrderModeResponse();
                    }
                    return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + uri);
                }
                return ApiResult.codeAndMessage(ResultCode.UnPairedClient.getNumber(), "Unpaired Device");
            }
            return ApiResult.codeAndMessage(3, "Device id is null");
        } catch (Exception ex) {
            return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + url);
        }
    }

    private httpd.HttpServer.ApiResponse buildShowTimeResponse() {
        ApiResult result = new ApiResult();
        result.result.put("result", getShowTime());
        return result.toResponse();
    }

    private httpd.HttpServer.ApiResponse buildOrderModeResponse() {
        ApiResult result = new ApiResult();
        result.result.put("result", getOrderMode());
        return result.toResponse();
    }

    /**
     * Accepts only positive integers. A null, non-numeric or zero value such as "0" falls through
     * to InvalidParam without changing anything.
     */
    private httpd.HttpServer.ApiResponse setShowTime(String timeStr) {
        try {
            int time = Integer.valueOf(timeStr);
            if (time > 0) {
                saveShowTime(time);
                return ApiResult.codeOnly(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Invalid time:" + timeStr);
    }

    private httpd.HttpServer.ApiResponse setOrderMode(String mode) {
        try {
            // mode is an ordinal of OrderMode. Any failure while parsing it or looking it
            // up gives "Invalid mode".
            OrderMode sourceFactory = OrderMode.values()[Integer.valueOf(mode)];
            saveOrderMode(sourceFactory);
            return ApiResult.codeOnly(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "Invalid mode:" + mode);
    }

    /**
     * Stored as an ordinal; 0 is used when nothing was saved yet.
     */
    public OrderMode getOrderMode() {
        int value = prefs.getInt(orderModeKey, 0);
        return OrderMode.fromValue(value);
    }

    /**
     * Gives 2000 until a value has been saved.
     */
    public int getShowTime() {
        return prefs.getInt(showTimeKey, 2000);
    }

    public void addListener(SettingListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Writes the ordinal, which setOrderMode also used to index OrderMode.values(), and then
     * notifies listeners.
     */
    public void saveOrderMode(OrderMode mode) {
        prefs.putInt(orderModeKey, mode.ordinal());
        notifyListeners(orderModeKey, mode);
    }

    public void saveShowTime(int seconds) {
        prefs.putInt(showTimeKey, seconds);
        notifyListeners(showTimeKey, seconds);
    }

    public void removeListener(SettingListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners run in sequence on the caller's thread, so a slow listener delays the request that
     * saved the setting.
     */
    private void notifyListeners(String key, Object value) {
        for (SettingListener listener : listeners) {
            listener.onSettingChanged(key, value);
        }
    }
}
