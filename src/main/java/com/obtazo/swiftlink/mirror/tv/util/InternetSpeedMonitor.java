/*
 * Keeps a process-wide, per-second byte tally of received audio and video data and reads back the
 * last completed second as a rate, either raw or as formatted text. AddData accumulates bytes, and
 * when the wall-clock second changes it files the finished total into a LimitedSizeMap created
 * with 20, keyed by epoch second; GetSpeed reads that map. The singleton also keeps a set of
 * listeners that reportUnstableNetwork notifies.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;


public class InternetSpeedMonitor {
    private Logger mLogger = Logger.getLogger(getClass());
    long mAudioData = 0;
    long mVideoData = 0;
    static final long KB = 1024;
    static final long MB = KB * 1024;
    static final long GB = MB * 1024;

    long mCurrentTime = 0;

    ReentrantLock mLockMap = new ReentrantLock();
    LimitedSizeMap<Long, Long> mSpeedMap = new LimitedSizeMap<>(20);

    private static volatile InternetSpeedMonitor mInstance;

    DecimalFormat decimalFormat = new DecimalFormat("#.##");

    private final CopyOnWriteArraySet<IInternetMonitorEvent> mNetworkState = new CopyOnWriteArraySet<>();
    /**
     * Double-checked locking on the volatile field creates exactly one instance even with
     * concurrent first calls.
     */
    public static InternetSpeedMonitor getInstance() {
        if (mInstance == null) {
            synchronized (InternetSpeedMonitor.class) {
                if (mInstance == null)
                    mInstance = new InternetSpeedMonitor();
            }
        }

        return mInstance;
    }
    private InternetSpeedMonitor(){

    }

    /**
     * Bytes from the call that crosses into a new second are added before the check, so they count
     * toward the second being closed. The very first such close is stored under key 0, because
     * mCurrentTime starts at 0.
     */
    public void AddData(long data, boolean video) {
        long currentTime = System.currentTimeMillis() / 1000;
        if (video) {
            mVideoData += data;
        } else {
            mAudioData += data;
        }

        if (mCurrentTime != currentTime) {
            long value = mVideoData + mAudioData;
            mLockMap.lock();
            try {
                // Only the map write is locked; the counters and mCurrentTime are updated outside
                // the lock.
                mSpeedMap.put(mCurrentTime, value);
            } finally {
                mLockMap.unlock();
            }

            mCurrentTime = currentTime;
            mVideoData = 0;
            mAudioData = 0;
        }
    }

    public long GetSpeed(){
        long currentTime = System.currentTimeMillis() / 1000;
        long speed = 0;
        // At second 100 this reads key 99 and falls back to 98. Seconds in which AddData was never
        // called are never stored, so the result is 0 if neither key exists.
        if (mSpeedMap.containsKey(currentTime - 1)) {
            speed = mSpeedMap.get(currentTime - 1);
        } else if (mSpeedMap.containsKey(currentTime - 2)) {
            speed = mSpeedMap.get(currentTime - 2);
        }
        return speed;
    }

    public String GetSpeedDesription(){
        return ConvertTo(GetSpeed());

    }

    /**
     * 500 gives "500 B/s" and 1536 gives "1.5 KB/s"; the "#.##" pattern keeps at most two decimals
     * and drops trailing zeros.
     */
    public String ConvertTo(long speed){

        if(speed < KB){
            return speed + " B/s";
        }else if (speed < MB){
            double value = ((double)speed) / KB;
            return decimalFormat.format(value) + " KB/s";
        }else if (speed < GB){
            double value = ((double)speed) / MB;
            return decimalFormat.format(value) + " MB/s";
        }else{
            double value = ((double)speed) / GB;
            return decimalFormat.format(value) + " GB/s";
        }
    }
    public void registerNetworkStateListener(IInternetMonitorEvent listener) {
        // Null is ignored, and a listener already present is not added a second time.
        if (listener != null && !mNetworkState.contains(listener)) {
            mNetworkState.add(listener);
        }
    }

    public void unregisterNetworkStateListener(IInternetMonitorEvent listener) {
        if (listener != null) {
            mNetworkState.remove(listener);
        }
    }

    public void reportUnstableNetwork() {
        // The set's iterator walks a snapshot, so a listener may unregister itself inside
        // onUnstableNetwork without disturbing this loop.
        Iterator<IInternetMonitorEvent> iterator = mNetworkState.iterator();
        while (iterator.hasNext()) {
            iterator.next().onUnstableNetwork();
        }
    }
}
