/*
 * Sends a Handler message with a set what code at a fixed interval from a java.util.Timer thread.
 * Callers set the Handler with setMessage and the interval, then call start, which schedules one
 * PollTask with no initial delay; cancelTask stops it so start can schedule anew, and release ends
 * the Timer for good.
 */
package app.playback;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public abstract class PollingTimer {

    protected Context context;
    protected Handler handler;
    protected int messageWhat;

    /**
     * Read only when start schedules, so changes take effect at the next start.
     */
    protected int intervalMs = 1000;

    protected PollTask task;

    private Timer timer;

    public PollingTimer(Context context) {
        this.context = context;
        this.timer = new Timer();
    }

    public void release() {
        cancelTask();
        if(this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        this.context = null;
        this.handler = null;
    }

    /**
     * 定时器消息
     */
    public void setMessage(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    /**
     * 定时器间隔
     */
    public void setIntervalMs(int ms) {
        this.intervalMs = ms;
    }

    public void start() {
        // Ignored while a task is scheduled; after release the null timer throws into the catch,
        // so nothing is scheduled.
        if(this.task == null) {
            try {
                this.task = new PollTask();
                this.timer.schedule(this.task, 0, this.intervalMs);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void cancelTask() {
        if(this.task != null) {
            this.task.cancel();
            this.task = null;
        }
    }


    class PollTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Ticks are dropped while no Handler is set, including after release.
                if(handler != null) {
                    handler.obtainMessage(messageWhat).sendToTarget();
                }
            } catch (Exception e) {
                Log.d("MyTimeTask", "run: " + e.toString());
            }
        }
    }

}
