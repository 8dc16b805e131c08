/*
 * Sizes a VideoView to a stored video aspect ratio while it is measured. It either fits the whole
 * frame inside the space the parent offers, or grows one side so the frame covers that space.
 * setVideoSize only stores the dimensions, which default to 1080x1920, and does not request a
 * layout. setScaleType stores the mode and requests a layout. The global layout listener only logs
 * the size the view ends up with.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

public class ScalableVideoView extends VideoView {
    private static final int CENTRE_IN_PARENT = 0;
    private static final int SCALE_TO_FIT_PARENT = 1;
    private int scaleType = CENTRE_IN_PARENT;

    /**
     * These apply until setVideoSize is called. If either value is zero or negative, onMeasure
     * skips the aspect adjustment and keeps the parent's size.
     */
    int videoWidth = 1080;
    int videoHeight = 1920;

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = getWidth();
                int height = getHeight();
                Log.d("VideoView Size 22", "Width: " + width + ", Height: " + height);
            }
        });
    }

    /**
     * No requestLayout here, so the new size takes effect on the next measure pass.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a minimum of 0, an UNSPECIFIED spec yields 0. AT_MOST and EXACTLY yield the spec's
        // size.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);



        if (videoWidth > 0 && videoHeight > 0) {
            float aspectRatio = (float) videoWidth / videoHeight;
            float viewRatio = (float) width / height;
            int mode = scaleType;
            // 视频与视图方向不一致时始终完整显示
            if(aspectRatio > 1 && viewRatio < 1 || aspectRatio < 1 && viewRatio > 1) {
                mode = CENTRE_IN_PARENT;
            }
            if (mode == CENTRE_IN_PARENT) {
                // fit inside
                if (aspectRatio > viewRatio) {
                    height = (int) (width / aspectRatio);
                } else {
                    width = (int) (height * aspectRatio);
                }
            } else if (mode == SCALE_TO_FIT_PARENT){
                // fit outside
                if (aspectRatio > viewRatio) {
                    width = (int) (height * aspectRatio);
                } else {
                    height = (int) (width / aspectRatio);
                }
            }
        }

        Log.d("VideoView.setVideoSize", "onMeasurem-setMeasuredDimension: width = " + width + ", height = " + height);
        setMeasuredDimension(width, height);
    }

    /**
     * A value other than 0 or 1 matches neither branch, so the parent's size is used unchanged
     * unless the orientations differ.
     */
    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
        requestLayout();
    }
}
