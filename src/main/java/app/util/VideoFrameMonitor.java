/*
 * Process-wide holder for a frame counter that callers read and overwrite; the instance is created
 * on the first getInstance call.
 */
package app.util;

import org.apache.log4j.Logger;

public class VideoFrameMonitor {
    private Logger logger = Logger.getLogger("VideoFrameMonitor");

    private static VideoFrameMonitor instance;

    int frameCount = 0;

    private VideoFrameMonitor() {
        super();
    }

    public static VideoFrameMonitor getInstance() {

        if (instance == null) {
            synchronized (VideoFrameMonitor.class) {
                if (instance == null) {
                    instance = new VideoFrameMonitor();
                }
            }
        }
        return instance;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        // Negative counts are ignored and the previous value kept; 0 is accepted.
        if (frameCount < 0) {
            return;
        }
        this.frameCount = frameCount;
    }


}
