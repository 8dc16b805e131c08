package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.NetworkUtil;

/**
 * Takes the Wi-Fi state, network state and signal broadcasts that the home screen registers it for
 * and has NetworkUtil read the network again, which tells its listeners what changed.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private final Context context;

    public WifiStateReceiver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtil.getInstance().updateNetwork(this.context);
    }
}
