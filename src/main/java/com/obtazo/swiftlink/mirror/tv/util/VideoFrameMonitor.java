/*
 * Keeps one decode frame index in a lazily created singleton; the setter ignores negative values,
 * so the index starts at 0 and never drops below it.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import org.apache.log4j.Logger;

public class VideoFrameMonitor {

    private Logger mLogger = Logger.getLogger(getClass());

    private VideoFrameMonitor(){
    }

    public static VideoFrameMonitor getInstance() {
        if (null == mInstance) {
            synchronized (VideoFrameMonitor.class) {
                if (null == mInstance) {
                    mInstance = new VideoFrameMonitor();
                }
            }
        }
        return mInstance;
    }

    public int GetDecodeFrameIndex(){
        return mDecodeFrameIndex;
    }

    public void SetDecodeFrameIndex(int index){
        if (index >= 0){
            mDecodeFrameIndex = index;
        }
    }

    /**
     * Volatile, so getInstance's double-checked locking publishes a fully built instance.
     */
    private static volatile VideoFrameMonitor mInstance;

    int mDecodeFrameIndex = 0;
}
