/*
 * Wraps Umeng's MobclickAgent in static calls. onResume and onPause pass the caller's own Context
 * for session tracking. The event senders take the application context from
 * MirrorApplication.getInstance(), so callers need no Context. The three-argument sendEvent builds
 * a one-entry map and routes it through the private map overload.
 */
package com.obtazo.swiftlink.mirror.tv.analytics;

import android.content.Context;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UMengManager {

    public static void onResume(final Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(final Context context) {
        MobclickAgent.onPause(context);
    }

    public static void sendMainItemEventData(final String mainItemFlag) {
        sendEvent(UMengKeys.EVENT_ID_SELECT_MAIN_ITEM, UMengKeys.PROPERTY_MAIN_ITEM_TYPE, mainItemFlag);
    }

    public static void sendEvent(final String eventID){
        MobclickAgent.onEvent(MirrorApplication.getInstance().getApplicationContext(), eventID);
    }

    public static void sendEvent(final String eventID, final String propertyID, final String value)
    {
        // Only one entry per call. For example, sendMainItemEventData(VALUE_MAIN_ITEM_HELP) sends
        // Select_Main_Item with {Main_Item_Type: Main_Item_Help}.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(propertyID, value);
        sendEvent(eventID, map);
    }

    private static void sendEvent(final String eventID, final HashMap<String, String> map)
    {
        MobclickAgent.onEvent(MirrorApplication.getInstance().getApplicationContext(), eventID, map);
    }

    private static void sendEventValue(final String eventID, final HashMap<String, String> map, final int duration)
    {
        MobclickAgent.onEventValue(MirrorApplication.getInstance().getApplicationContext(), eventID, map, duration);
    }
}
