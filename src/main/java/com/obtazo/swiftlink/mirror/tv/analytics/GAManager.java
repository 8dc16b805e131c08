/*
 * Forwards app events to Firebase Analytics through static helpers that wrap parameters in a
 * Bundle; nothing is logged until init stores the analytics instance.
 */
package com.obtazo.swiftlink.mirror.tv.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GAManager {


    /**
     * Shared by all static senders and null until init runs, so events sent earlier are silently
     * dropped.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static GAManager _instance;
    private static final Object mLocker = new Object();

    private GAManager() {


    }

    public static GAManager getInstance() {
        if (_instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (mLocker) {
                if (_instance == null) {
                    _instance = new GAManager();
                }
            }
        }
        return _instance;
    }



    public void init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void sendMainItemEventData(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("Main_Item_Type", value);
        sendEvent("Select_Main_Item", bundle);
    }

    /**
     * Builds a one-entry bundle, so ("Share", "Source", "Menu") logs event Share with Source=Menu.
     */
    public static void sendEvent(String event, String type, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(type, value);
        sendEvent(event, bundle);
    }

    public static void sendEvent(String event, Bundle bundle) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(event, bundle);
        }
    }

    /**
     * Logs the event with an empty bundle, so it carries no parameters.
     */
    public static void sendEvent(String value) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(value, new Bundle());
        }
    }


}
