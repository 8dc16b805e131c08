/*
 * Turns remote command broadcasts into RemoteCommandListener calls. onReceive drops Intents
 * without an action or when no listener is set; dispatch reads the sender IP extra and compares
 * the action, ignoring case, with the seven ACTION constants, calling the matching listener method
 * once. MediaHomeRemote builds these Intents and registers this receiver.
 */
package app.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteCommandReceiver extends BroadcastReceiver {

    public static final String ACTION_PLAY = "com.obtazo.MediaHomeReceiver.play";

    public static final String ACTION_PAUSE = "com.obtazo.MediaHomeReceiver.pause";

    public static final String ACTION_STOP = "com.obtazo.MediaHomeReceiver.stop";

    public static final String ACTION_SEEK = "com.obtazo.MediaHomeReceiver.seek";

    public static final String ACTION_NEXT = "com.obtazo.MediaHomeReceiver.next";

    public static final String ACTION_PREV = "com.obtazo.MediaHomeReceiver.prev";

    public static final String ACTION_PARENT_ACTIVATION = "com.obtazo.MediaHomeReceiver.parentActivation";

    public static final String PARAM_SEEK_TIME = "param_seek_time";

    public static final String PARAM_CMD_IP = "param_cmd_ip";

    private MediaHomeRemote.RemoteCommandListener listener;

    private void dispatch(Intent intent) {
        String action = intent.getAction();

        String clientIp="";
        try {
            // A missing extra makes getStringExtra return null, so listeners may receive null.
            clientIp = intent.getStringExtra(PARAM_CMD_IP);
        }catch(Exception e){

        }


        // Actions matching no constant are ignored.
        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            listener.onPlay(clientIp);
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            listener.onPause2(clientIp);
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            listener.onStop2(clientIp);
        } else if (action.equalsIgnoreCase(ACTION_SEEK)) {
            // A missing seek time arrives as 0.
            int seekTime = intent.getIntExtra(PARAM_SEEK_TIME, 0);
            listener.onSeek(seekTime, clientIp);
        } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
            listener.onNext(clientIp);
        } else if (action.equalsIgnoreCase(ACTION_PREV)) {
            listener.onPrev(clientIp);
        } else if (action.equalsIgnoreCase(ACTION_PARENT_ACTIVATION)) {
            listener.onParentActivation(clientIp);
        }
    }

    public void setListener(MediaHomeRemote.RemoteCommandListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // dispatch calls methods on the action, so a null one must stop here.
        if (intent.getAction() == null) {
            return;
        }

        if (listener != null) {
            dispatch(intent);
        }
    }
}
