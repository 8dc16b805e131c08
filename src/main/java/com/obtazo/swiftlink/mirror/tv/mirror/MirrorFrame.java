/*
 * Holds one frame's data bytes with its index, source index and presentation time, and stores the
 * frame type as an int code.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

public class MirrorFrame {
    public final byte[] mFrameData;
    public final int mFrameDataType;
    public final int mFrameIndex;
    public final long mPresentationTime;
    public final int mSourceFrameIndex;


    public MirrorFrame(byte[] data, ScreenMirrorProto.FrameDataType frameDataType, int frameIndex, int sourceFrameIndex, long presentationTime) {
        mFrameData = data;
        mFrameIndex = frameIndex;
        mPresentationTime = presentationTime;
        mSourceFrameIndex = sourceFrameIndex;

        // Config becomes 2, KeyFrame becomes 1, and any other type becomes 0.
        switch (frameDataType) {
            case Config:
                mFrameDataType = 2;
                break;
            case KeyFrame:
                mFrameDataType = 1;
                break;
            default:
                mFrameDataType = 0;
                break;
        }
    }

    /**
     * Takes the int type code as given, with no mapping; presentation time is set to 0 and source
     * index to -1.
     */
    public MirrorFrame(byte[] data, int frameDataType, int frameIndex) {
        mFrameData = data;
        mFrameIndex = frameIndex;
        mFrameDataType = frameDataType;
        mPresentationTime = 0;
        mSourceFrameIndex = -1;
    }
}
