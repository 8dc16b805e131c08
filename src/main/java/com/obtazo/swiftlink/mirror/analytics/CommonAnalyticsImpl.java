/*
 * Implements the analytics sender with a constructor that keeps nothing and a logEvent that
 * discards every event it receives.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.content.Context;
import android.os.Bundle;

public class CommonAnalyticsImpl implements GAManager.AnalyticsSender {

    CommonAnalyticsImpl(Context context) {
    }

    @Override
    public void logEvent(String event, Bundle bundle) {
    }
}
