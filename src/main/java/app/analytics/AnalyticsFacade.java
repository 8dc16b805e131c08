/*
 * Forwards events to EventReporter; logEventWithParams first copies the untyped map into a Bundle
 * of string extras, so every value arrives as its toString text.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class AnalyticsFacade {
    public static void initialize(Context application) {

    }

    public static void logEvent(String eventName) {
        EventReporter.logEvent(eventName);
    }

    public static void logEventWithParams(
            String event,
            HashMap params
    ) {
        Bundle parms = new Bundle();
        for (Object key : params.keySet()) {
            parms.putString(key.toString(), params.get(key).toString());
        }
        EventReporter.logEventWithBundle(event, parms);
    }
}
