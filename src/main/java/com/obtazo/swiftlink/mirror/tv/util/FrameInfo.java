package com.obtazo.swiftlink.mirror.tv.util;

/**
 * The frame part of a FeedbackInfo, serialized by Gson under the field names below.
 */
public class FrameInfo {
    public int Width;
    public int Height;

    public FrameInfo(int w, int h) {
        Width = w;
        Height = h;
    }
}
