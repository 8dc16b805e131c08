/*
 * Draws mirrored screen frames onto a SurfaceView from a background thread; the frames arrive as
 * encoded image bytes. start captures the view, looks up the sender's client type and spawns a
 * loop. The loop pulls each MirrorFrame from the provider, decodes it to a Bitmap, picks a
 * quarter-turn rotation and fits the image into a centered rectangle, then draws it through a
 * matrix. updateViewSize writes the fitted size into shared fields, which the draw step reads
 * right after. stop clears the flag of the latest start, and the loop also ends when a frame
 * arrives with no data.
 */
package com.obtazo.swiftlink.mirror.tv.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ImageRender implements MirrorRender {

    /**
     * Replaced in start by that call's own flag, so stop only ends the thread of the most recent
     * start; an earlier thread keeps watching its own flag.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private Logger mLogger = Logger.getLogger(getClass());
    /**
     * Reset in start and set after the first posted frame, so onFirstFrameShowed fires once per
     * start.
     */
    private boolean mIsFirstFrameShowed;

    /**
     * Filled only by startDecoder with decoded bitmaps and their frame indexes; with the default
     * capacity of Integer.MAX_VALUE, put effectively never waits.
     */
    private LinkedBlockingQueue<Pair<Bitmap, Integer>> mFrameQueue = new LinkedBlockingQueue<>();

    ScreenMirrorProto.ClientType clientType;
    private StringBuffer rotateTag = new StringBuffer("");
    private float scaleRatioW;//View宽度的缩放值
    private float scaleRatioH;//View高度的缩放值
    /**
     * Fitted image size in view pixels, set by updateViewSize; kept from the previous frame when
     * no branch calls updateViewSize.
     */
    private int textureViewWidth;//绘制区域宽度
    private int textureViewHeight;//绘制区域高度

    @Override
    public void start(View view, Surface surface, ScreenMirrorProto.MirrorInfoEntity info, final MirrorFrameProvider frameProvider) {
        final SurfaceView surfaceView = (SurfaceView) view;
        final AtomicBoolean running = new AtomicBoolean(true);
        mIsRunning = running;

        clientType = MirrorManager.getInstance().getMirrorService().getClientInfo().getType();
        Rect clientRect = new Rect(0, 0, (int) (info.getScreenWidth() * info.getMirrorSizePercent()),
                (int) (info.getScreenHeight() * info.getMirrorSizePercent()));

        // Full view bounds taken once at start; their center is the matrix target for every frame
        // of this thread.
        final Rect tRect = new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());

        //各旋转状态下图像原点对应的目标角点在 destAraay 中的下标
        final int dx[] = {0, 2, 2, 0};
        // For rotation r the image origin goes to (destAraay[dx[r]], destAraay[dy[r]]): 0 is
        // left/top, 1 right/top, 2 right/bottom, 3 left/bottom, i.e. where the top-left corner
        // lands after r clockwise quarter turns.
        final int dy[] = {1, 1, 3, 3};
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        mIsFirstFrameShowed = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                mLogger.debug("Image render thread start");
                while (running.get()) {
                    try {
                        long startTime;
                        long endTime;
                        MirrorFrame mirrorFrame = frameProvider.getMirrorFrame();
                        startTime = System.currentTimeMillis();
                        // A frame with null data ends the loop and the thread.
                        if (mirrorFrame.mFrameData != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(mirrorFrame.mFrameData, 0, mirrorFrame.mFrameData.length);

                            int frameIndex = mirrorFrame.mFrameIndex;
                            logTime(startTime, "ImageRender decode time: ");

                            // lockCanvas returns null when the surface is not ready; the frame is
                            // then dropped, but its bitmap is still recycled below.
                            Canvas canvas = surfaceHolder.lockCanvas();
                            if (canvas != null) {
                              try {
                                Matrix m = new Matrix();

                                // Quarter turns clockwise, 0 to 3, used to index dx and dy.
                                int rotateDegree = 0;
                                if (clientType == ScreenMirrorProto.ClientType.iOS) {
                                    // For iOS senders the byte at offset 49 of the encoded data,
                                    // as decimal text, selects a base rotation; any value other
                                    // than 1, 3, 6 or 8 leaves rotation 0 and skips
                                    // updateViewSize.
                                    String level = String.valueOf(mirrorFrame.mFrameData[49]);
                                    if (level.equals("1") || level.equals("3")) {
                                        if (level.equals("3")) {
                                            rotateDegree = 2;
                                        }
                                        // Adds the activity's rotation in quarter turns modulo 4;
                                        // e.g. level 3 gives 2, and angle 90 makes it (2 + 1) % 4
                                        // = 3. An angle outside the listed values adds nothing.
                                        if (MirrorActivity.angle != 0) {
                                            if (MirrorActivity.angle == 90 || MirrorActivity.angle == -270) {
                                                rotateDegree = (rotateDegree + 1) % 4;
                                            } else if (MirrorActivity.angle == 180 || MirrorActivity.angle == -180) {
                                                rotateDegree = (rotateDegree + 2) % 4;
                                            } else if (MirrorActivity.angle == 270 || MirrorActivity.angle == -90) {
                                                rotateDegree = (rotateDegree + 3) % 4;
                                            }
                                        }
                                        // Even turns keep the bitmap's width along the view's
                                        // width; odd turns swap the axes when fitting.
                                        if (rotateDegree == 0 || rotateDegree == 2) {
                                            updateViewSize(surfaceView, bitmap, 1);
                                        } else {
                                            updateViewSize(surfaceView, bitmap, 0);
                                        }
                                    } else if (level.equals("6") || level.equals("8")) {
                                        if (level.equals("6")) {
                                            rotateDegree = 1;
                                        } else {
                                            rotateDegree = 3;
                                        }
                                        if (MirrorActivity.angle != 0) {
                                            if (MirrorActivity.angle == 90 || MirrorActivity.angle == -270) {
                                                rotateDegree = (rotateDegree + 1) % 4;
                                            } else if (MirrorActivity.angle == 180 || MirrorActivity.angle == -180) {
                                                rotateDegree = (rotateDegree + 2) % 4;
                                            } else if (MirrorActivity.angle == 270 || MirrorActivity.angle == -90) {
                                                rotateDegree = (rotateDegree + 3) % 4;
                                            }
                                        }
                                        if (rotateDegree == 0 || rotateDegree == 2) {
                                            updateViewSize(surfaceView, bitmap, 1);
                                        } else {
                                            updateViewSize(surfaceView, bitmap, 0);
                                        }
                                    }
                                } else {
                                    // Non-iOS senders take rotation only from the activity angle;
                                    // an unlisted angle leaves rotation 0 and keeps the previous
                                    // fitted size.
                                    if (MirrorActivity.angle == 0) {
                                        rotateDegree = 0;
                                        updateViewSize(surfaceView, bitmap, 1);
                                    } else if (MirrorActivity.angle == 90 || MirrorActivity.angle == -270) {
                                        rotateDegree = 1;
                                        updateViewSize(surfaceView, bitmap, 0);
                                    } else if (MirrorActivity.angle == 180 || MirrorActivity.angle == -180) {
                                        rotateDegree = 2;
                                        updateViewSize(surfaceView, bitmap, 1);
                                    } else if (MirrorActivity.angle == 270 || MirrorActivity.angle == -90) {
                                        rotateDegree = 3;
                                        updateViewSize(surfaceView, bitmap, 0);
                                    }

                                }

                                // Clears to black so the bars around the fitted rectangle show no
                                // stale pixels.
                                canvas.drawColor(Color.rgb(0, 0, 0));

                                // Holds left, top, right, bottom of the fitted rectangle centered
                                // in the view; e.g. a 1920x1080 view with a 607x1080 fit gives
                                // [656, 0, 1264, 1080].
                                int destAraay[] = new int[4];
                                destAraay[0] = getDest_left(surfaceView.getWidth(), textureViewWidth);
                                destAraay[1] = getDest_top(surfaceView.getHeight(), textureViewHeight);
                                destAraay[2] = surfaceView.getWidth() - getDest_left(surfaceView.getWidth(), textureViewWidth);
                                destAraay[3] = surfaceView.getHeight() - getDest_top(surfaceView.getHeight(), textureViewHeight);
                                // Two point pairs fix scale, rotation and translation: the bitmap
                                // center maps to the view center and the bitmap origin to the
                                // chosen corner, so the image turns by r quarter turns and its
                                // diagonal spans the fitted rectangle's.
                                m.setPolyToPoly(new float[]{bitmap.getWidth() / 2, bitmap.getHeight() / 2, 0, 0}, 0,
                                        new float[]{tRect.right / 2, tRect.bottom / 2, destAraay[dx[rotateDegree]], destAraay[dy[rotateDegree]]}, 0, 2);
                                logTime(startTime, "ImageRender create Bitmap time: ");
                                canvas.drawBitmap(bitmap, m, null);
                                logTime(startTime, "ImageRender draw Bitmap time: ");
                              } finally {
                                // Posting in finally releases the canvas even when drawing throws,
                                // so the surface is not left locked.
                                surfaceHolder.unlockCanvasAndPost(canvas);
                              }
                                if (!mIsFirstFrameShowed) {
                                    mIsFirstFrameShowed = true;
                                    frameProvider.onFirstFrameShowed();
                                }
                            }
                            // A new bitmap is decoded for every frame, so its pixels are freed
                            // here each time.
                            bitmap.recycle();
                            endTime = System.currentTimeMillis();
                            logTime(startTime, "ImageRender frame show time");
                        } else {
                            //没有帧数据时结束渲染
                            break;
                        }
                    } catch (Exception ex) {
                        // An exception in one frame is printed and the loop goes on to the next
                        // frame.
                        ex.printStackTrace();
                    }
                }

                mLogger.debug("Image render thread exit");
            }
        }).start();
    }

    /**
     * Half the leftover height; as the bottom is computed as height minus top, an odd leftover
     * makes the rectangle one pixel taller than sample_height.
     */
    private int getDest_top(int trh_height, int sample_height) {
        int top = (trh_height - sample_height) / 2;
        return top;
    }

    /**
     * Half the leftover width, with the same odd-remainder rounding as getDest_top.
     */
    private int getDest_left(int trh_width, int sample_width) {
        int left = (trh_width - sample_width) / 2;

        return left;
    }

    /**
     * Fits the bitmap inside the view keeping its aspect, dividing both sides by the larger of the
     * two ratios. Argument 1 compares width to width; any other value compares the bitmap's height
     * to the view's width and its width to the view's height, storing the results swapped for a
     * quarter-turned image.
     */
    private void updateViewSize(View view, Bitmap bitmap, int rotateDegree) {
        if (rotateDegree == 1) {
            // E.g. a 720x1280 bitmap in a 1920x1080 view: ratios 1.185 and 0.375, max 1.185,
            // giving 607x1080 after int truncation.
            scaleRatioH = bitmap.getHeight() * 1.0f / view.getHeight();
            scaleRatioW = bitmap.getWidth() * 1.0f / view.getWidth();
            textureViewHeight = (int) (bitmap.getHeight() / Math.max(scaleRatioH, scaleRatioW));
            textureViewWidth = (int) (bitmap.getWidth() / Math.max(scaleRatioH, scaleRatioW));
        } else {
            // E.g. a 720x1280 bitmap in a 1920x1080 view: 1280/1920 and 720/1080 are both 0.667,
            // giving a 1920x1080 fit.
            scaleRatioH = bitmap.getHeight() * 1.0f / view.getWidth();
            scaleRatioW = bitmap.getWidth() * 1.0f / view.getHeight();
            textureViewWidth = (int) (bitmap.getHeight() / Math.max(scaleRatioH, scaleRatioW));
            textureViewHeight = (int) (bitmap.getWidth() / Math.max(scaleRatioH, scaleRatioW));
        }
    }

    @Override
    public void stop() {
        // Only signals the loop, which checks the flag between frames.
        mIsRunning.set(false);
    }

    /**
     * Decodes frames into mFrameQueue instead of drawing them, looping on the mIsRunning field; a
     * frame with null data is skipped rather than ending the loop.
     */
    private void startDecoder(final MirrorFrameProvider frameProvider) {
        new Thread(() -> {
            mLogger.debug("Image render thread start");
            while (mIsRunning.get()) {
                long startTime = System.currentTimeMillis();
                MirrorFrame mirrorFrame = frameProvider.getMirrorFrame();

                if (clientType == ScreenMirrorProto.ClientType.iOS) {
                    // Each iOS frame reverses rotateTag's text and then appends the decimal text
                    // of byte 49.
                    rotateTag.reverse().append(String.valueOf(mirrorFrame.mFrameData[49]));
                }

                if (mirrorFrame.mFrameData != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(mirrorFrame.mFrameData, 0, mirrorFrame.mFrameData.length);
                    try {
                        mFrameQueue.put(new Pair<>(bitmap, mirrorFrame.mFrameIndex));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The body is empty, so the timing calls in the render loop record nothing.
     */
    private void logTime(long startTime, String des) {
    }


}
