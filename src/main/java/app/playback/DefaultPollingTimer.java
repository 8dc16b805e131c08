/*
 * PollingTimer preset to post its message every 1000 ms once started.
 */
package app.playback;

import android.content.Context;

public class DefaultPollingTimer extends PollingTimer {
    public DefaultPollingTimer(Context context) {
        super(context);
        setIntervalMs(1000);
    }
}
