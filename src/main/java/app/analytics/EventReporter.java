/*
 * Hands events to a single static listener; when none is set, every call returns without doing
 * anything and the event is lost. All three entry points end in listener.onEvent.
 */
package app.analytics;

import android.os.Bundle;

public class EventReporter {

    private static final Object lock = new Object();
    private static EventListener2 listener;

    public interface EventListener2 {
        public void onEvent(
                String event,
                Bundle params /*nullable*/
        );
    }

    public static void logEvent(
            String event
    ) {
        if (null != listener) {
            // An empty Bundle rather than null, so this path always gives the listener a non-null
            // bundle.
            listener.onEvent(event, new Bundle());
        }
    }

    public static void logEventWithBundle(
            String event,
            Bundle params /*nullable*/
    ) {
        if (null != listener) {
            listener.onEvent(event, params);
        }
    }

    public static void logEventWithParam(
            String event,
            String key,
            String value
    ) {
        Bundle parms = new Bundle();
        parms.putString(key,value);
        logEventWithBundle(event,parms);
    }
}
