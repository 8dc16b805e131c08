/*
 * Carries remote playback commands as app broadcasts between senders and one listener. Each static
 * send method builds an Intent for one RemoteCommandReceiver action, adds the sender IP (and the
 * seek time for seeks) and broadcasts it; an instance registers one receiver for all seven
 * actions, which forwards each to a RemoteCommandListener. unregister undoes register, using the
 * same context.
 */
package app.playback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public class MediaHomeRemote {
    /**
     * Used for both registering and unregistering the receiver.
     */
    private Context context;

    /**
     * Non-null only between register and unregister.
     */
    private RemoteCommandReceiver receiver;

    public MediaHomeRemote(Context context) {
        this.context = context;
    }

    public static void sendNext(Context context, String ip) {
        Intent intent = new Intent(RemoteCommandReceiver.ACTION_NEXT);
        intent.putExtra(RemoteCommandReceiver.PARAM_CMD_IP, ip);
        context.sendBroadcast(intent);
    }

    public static void sendParentActivation(Context context, String ip) {
        Intent intent = new Intent(RemoteCommandReceiver.ACTION_PARENT_ACTIVATION);
        intent.putExtra(RemoteCommandReceiver.PARAM_CMD_IP, ip);
        context.sendBroadcast(intent);
    }

    public static void sendPause(Context context, String ip) {
        Intent intent = new Intent(RemoteCommandReceiver.ACTION_PAUSE);
        intent.putExtra(RemoteCommandReceiver.PARAM_CMD_IP, ip);
        context.sendBroadcast(intent);
    }

    public static void sendPlay(Context context, String ip) {
        Intent intent = new Intent(RemoteCommandReceiver.ACTION_PLAY);
        intent.putExtra(RemoteCommandReceiver.PARAM_CMD_IP, ip);
        context.sendBroadcast(intent);
    }

    public static void sendPrev(Context context, String ip) {
        Intent intent = new Intent(RemoteCommandReceiver.ACTION_PREV);
        intent.putExtra(RemoteCommandReceiver.PARAM_CMD_IP, ip);
        context.sendBroadcast(intent);
    }

    /**
     * seekTime is an int extra; the receiver reads 0 when it is absent.
     */
    public static void sendSeek(Context context, int seekTime, String ip) {
        Intent intent = new Intent(RemoteCommandReceiver.ACTION_SEEK);
        intent.putExtra(RemoteCommandReceiver.PARAM_CMD_IP, ip);
        intent.putExtra(RemoteCommandReceiver.PARAM_SEEK_TIME, seekTime);
        context.sendBroadcast(intent);
    }

    public static void sendStop(Context context, String ip) {
        Intent intent = new Intent(RemoteCommandReceiver.ACTION_STOP);
        intent.putExtra(RemoteCommandReceiver.PARAM_CMD_IP, ip);
        context.sendBroadcast(intent);
    }

    /**
     * A second call while registered is ignored, so the first listener stays until unregister. The
     * same receiver is registered once per single-action filter.
     */
    public void register(RemoteCommandListener listener) {
        if (receiver == null) {
            receiver = new RemoteCommandReceiver();
            receiver.setListener(listener);
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Before Android 13, which
            // ignores that flag, ContextCompat guards the receiver with this app's signature
            // permission (declared in the manifest) instead.
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PLAY), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PAUSE), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(RemoteCommandReceiver.ACTION_STOP), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(RemoteCommandReceiver.ACTION_SEEK), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(RemoteCommandReceiver.ACTION_NEXT), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PREV), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PARENT_ACTIVATION), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    public void unregister() {
        if (receiver != null) {
            // One unregisterReceiver call removes every filter registered for this receiver.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Callbacks run from the receiver's onReceive, on the main thread for this registration; ip is
     * whatever the sender passed, or null if the extra was absent.
     */
    public interface RemoteCommandListener {
        void onPlay(String ip);

        void onPause2(String ip);

        void onStop2(String ip);

        void onSeek(int seekTime, String ip);

        void onNext(String ip);

        void onPrev(String ip);

        void onParentActivation(String ip);
    }
}
