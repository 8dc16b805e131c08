/*
 * Adapts map-based and pair-based event calls to GAManager. The sendEvent overloads copy each
 * entry into a Bundle of strings and forward it. init, sendEventValue, onResume and onPause do
 * nothing.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;

public class UMengManager {

    public static void init(Context context) {
        //do nothing
    }

    public static void sendMainItemEventData(String type) {
        GAManager.sendMainItemEventData(type);
    }

    public static void sendEvent(String eventId, HashMap hashMap) {
        Bundle params = new Bundle();

        // Each key and value is turned into a string with toString, so a null value throws
        // NullPointerException before anything is sent.
        for (Object o : hashMap.keySet()) {
            params.putString(o.toString(), hashMap.get(o).toString());
        }

        GAManager.sendEvent(eventId, params);
    }

    public static void sendEvent(String eventId) {
        GAManager.sendEvent(eventId);
    }

    public static void sendEventValue(String eventId, HashMap hashMap, int value) {
        //do nothing
    }

    public static void onResume(Context context) {
        //do nothing
    }

    public static void onPause(Context context) {
        //do nothing
    }

    public static void sendEvent(String eventId, HashSet<Pair<String, String>> currHashMap) {
        Bundle params = new Bundle();

        // If two pairs share a first element, the one met later in the set's unspecified iteration
        // order wins.
        for (Pair<String, String> pair : currHashMap) {
            params.putString(pair.first, pair.second);
        }

        GAManager.sendEvent(eventId, params);
    }
}
