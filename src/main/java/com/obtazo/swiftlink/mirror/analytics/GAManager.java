/*
 * Forwards analytics events to one shared sender. init stores the sender from
 * AnalyticsServerFactory in a static field, and the static send methods wrap names and values in a
 * Bundle before passing it on. Every send checks that field for null, so events sent before init
 * are dropped silently. getInstance lazily creates a single instance behind a lock, but all
 * sending state is static.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.content.Context;
import android.os.Bundle;

public class GAManager {

    /**
     * Static, so calling init on any instance replaces the sender for every caller of the static
     * send methods.
     */
    private static AnalyticsSender mFirebaseAnalytics;
    private static final Object mLocker = new Object();
    private static GAManager _instance = null;

    public interface AnalyticsSender {
        void logEvent(String event, Bundle bundle);
    }

    private GAManager() {
    }

    public static GAManager getInstance() {
        if (_instance == null) {
            synchronized (mLocker) {
                if (_instance == null) {
                    _instance = new GAManager();
                }
            }
        }
        return _instance;
    }

    public void init(Context context) {
        mFirebaseAnalytics = AnalyticsServerFactory.getAnalyticsSender(context);
    }

    public static void sendMainItemEventData(String type) {
        Bundle params = new Bundle();
        params.putString(UMengKeys.PROPERTY_MAIN_ITEM_TYPE, type);
        sendEvent(UMengKeys.EVENT_ID_SELECT_MAIN_ITEM, params);
    }

    public static void sendEvent(String eventName, String property, String value) {
        Bundle params = new Bundle();
        params.putString(property, value);
        sendEvent(eventName, params);
    }

    public static void sendEvent(String event, Bundle bundle) {
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(event, bundle);
    }

    public static void sendEvent(String event) {
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(event, new Bundle());
    }
}
