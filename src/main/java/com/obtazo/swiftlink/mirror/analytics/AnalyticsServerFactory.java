/*
 * Supplies the sender that GAManager forwards events to; each call returns a new
 * CommonAnalyticsImpl.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.content.Context;

public class AnalyticsServerFactory {

    public static GAManager.AnalyticsSender getAnalyticsSender(Context context) {
        return new CommonAnalyticsImpl(context);
    }
}
