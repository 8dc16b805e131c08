package app.playback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Broadcast bridge for remote playback commands. The static send methods broadcast intents, and
 * register() routes intents with matching actions to a single listener. Every command carries the
 * sender's IP as an extra.
 */
public class MediaHomeRemote {
    private Context context;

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
     * seekTime goes as an int extra. The receiver reads 0 when the extra is absent.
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
     * Only the first call registers anything. Later calls, even with a different listener, are
     * ignored until unregister(). The same receiver instance is registered once per action, so one
     * unregisterReceiver call removes all seven.
     */
    public void register(RemoteCommandListener listener) {
        if (receiver == null) {
            receiver = new RemoteCommandReceiver();
            receiver.setListener(listener);
            // From Android S on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            // Earlier versions use the overload without flags.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PLAY),Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PAUSE),Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_STOP),Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_SEEK),Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_NEXT),Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PREV),Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PARENT_ACTIVATION),Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PLAY));
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PAUSE));
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_STOP));
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_SEEK));
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_NEXT));
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PREV));
                context.registerReceiver(receiver, new IntentFilter(RemoteCommandReceiver.ACTION_PARENT_ACTIVATION));
            }
        }
    }

    /**
     * Repeated calls do nothing once the receiver has been cleared.
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Registered without a Handler, so these callbacks run on the main thread.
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
