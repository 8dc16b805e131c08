/*
 * Measures the display frame rate by posting a Choreographer frame callback that re-posts itself
 * on every frame, counting frames over a window of just over 160 ms and then handing frames per
 * second to the listener set through setFPSMonitorListener. The window start and frame count live
 * in two fields that persist between callbacks.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.os.Build;
import android.util.Log;
import android.view.Choreographer;

/**
 * 帧率监控
 */
public class FPSMonitor {

    private static final String TAG = "FPSMonitor";
    private static final long MAX_INTERVAL = 1000;
    private static final long MONITOR_INTERVAL = 160;// 更新间隔, ms
    /**
     * 160 * 1000 * 1000 = 160,000,000 ns, the same 160 ms expressed in Choreographer's nanosecond
     * frame times.
     */
    private static final long MONITOR_INTERVAL_NANOS = MONITOR_INTERVAL * MAX_INTERVAL * MAX_INTERVAL;// 更新间隔, ns

    private long mStartFrameTime = 0;
    private int mFrameCount = 0;
    FPSMonitorListener mFPSMonitorListener;

    /**
     * Returns nothing despite its name; on API 16 and above it starts a callback loop that keeps
     * running and reports results only through the listener.
     */
    public void getFPS() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;//API Level 16
        }
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                //初始化时间
                if (mStartFrameTime == 0) {
                    // A zero start marks a new window, so the first frame after a reset becomes
                    // the window's start and is counted below with an interval of 0.
                    mStartFrameTime = frameTimeNanos;
                }
                long interval = frameTimeNanos - mStartFrameTime;
                if (interval > MONITOR_INTERVAL_NANOS) {
                    // Equals mFrameCount * 1e9 / interval; for example, 10 frames over 166,666,667
                    // ns gives 60.0 fps.
                    double fps = ((MAX_INTERVAL * MAX_INTERVAL * mFrameCount) / (double) interval) * MAX_INTERVAL;
                    //fps的刷新率可以根据效果自行调整
                    try{
                        Log.d(TAG, "doFrame: fps:" + fps);
                        // If no listener has been set, or the listener throws, the exception is
                        // caught and only logged, so the frame loop keeps running.
                        mFPSMonitorListener.onFPSRefreshed(fps);
                    }catch(Exception e){
                        Log.d(TAG, "doFrame: " + e);
                    }

                    // The frame that closes a window is counted in neither window, because the
                    // next frame starts a fresh one.
                    mFrameCount = 0;
                    mStartFrameTime = 0;
                } else {
                    ++mFrameCount;
                }
                // Each posted frame callback fires only once, so re-posting is what keeps the
                // measurement going frame after frame.
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
    }

    public void setFPSMonitorListener(FPSMonitorListener listener){
        this.mFPSMonitorListener = listener;
    }
    public interface FPSMonitorListener{
        void onFPSRefreshed(double fps);
    }
}
