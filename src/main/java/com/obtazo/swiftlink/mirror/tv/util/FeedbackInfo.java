/*
 * Builds a feedback message that describes a frame size and serializes it to JSON with Gson. Gson
 * uses the field names as keys, which gives a shape like {"FrameInfo":{…},"Type":1}.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import com.google.gson.Gson;

public class FeedbackInfo {
    public FrameInfo FrameInfo;
    public int Type;

    public static FeedbackInfo CreateFrameInfo(int w, int h) {
        FeedbackInfo info = new FeedbackInfo();
        // Type is always 1 when the message comes from this factory.
        info.Type = 1;
        info.FrameInfo = new FrameInfo(w, h);
        return info;
    }

    public static String CreateFrameInfoAsJson(int w, int h) {
        FeedbackInfo info = CreateFrameInfo(w, h);
        Gson helper = new Gson();
        return helper.toJson(info);
    }
}
