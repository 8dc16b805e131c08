/*
 * Decodes compressed still images taken from a FrameSource and draws each one onto a SurfaceView
 * on a background thread that start launches. Each frame is scaled to fit the view, rotated in
 * quarter turns to follow the sender's orientation byte (iOS clients) or the device rotation, and
 * optionally mirrored. computeScale writes drawWidth and drawHeight, and the loop reads them
 * straight after, so those fields carry per-frame state on the render thread. stop and
 * isKeyFrameReady touch only flags that the thread reads or writes.
 */
package mirror.decode;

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
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ImageRender implements FrameRenderer {

    /**
     * Set by start and cleared by stop, and checked only at the top of each loop pass.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private Logger logger = Logger.getLogger("ImageRender");
    private LinkedBlockingQueue<Pair<Bitmap, Integer>> frameQueue = new LinkedBlockingQueue<Pair<Bitmap, Integer>>();
    private int drawWidth;
    private int drawHeight;
    private float scaleA;
    private float scaleB;
    /**
     * Volatile because the render thread writes it while isKeyFrameReady reads it from other
     * threads.
     */
    private volatile boolean frameReady;
    /**
     * Read once per start, and selects the iOS layout path in the loop.
     */
    ScreenMirrorProto.ClientType clientType;
    /**
     * Cleared by start so the first-frame callback fires again for each new session.
     */
    private boolean firstFrame;
    /**
     * Offset that centres a span of bitmapWidth in width; for example, width 1920 and bitmapWidth
     * 1440 gives 240.
     */
    private int centerX(int width, int bitmapWidth) {
        return (width - bitmapWidth) / 2;
    }

    private int centerY(int height, int bitmapHeight) {
        return (height - bitmapHeight) / 2;
    }

    /**
     * Has an empty body, so the timing calls in the loop do nothing.
     */
    private void logTime(long s, String logStr) {
    }
    /**
     * Fits the bitmap inside the view while keeping its aspect ratio by dividing by the larger of
     * the two size ratios. Type 1 is for an unrotated or half-turned image; any other type is for
     * a quarter turn, so bitmap height is compared with view width. Example for type 0: a 720x1280
     * bitmap on a 1920x1080 view gives scaleA 0.667 and scaleB 0.667, so drawWidth is 1920 and
     * drawHeight is 1080 in screen space.
     */
    private void computeScale(View reciever, Bitmap bitmap, int type) {
        if (type == 1) {
            scaleA = bitmap.getHeight() * 1.0f / reciever.getHeight();
            scaleB = bitmap.getWidth() * 1.0f / reciever.getWidth();
            drawHeight = (int)(bitmap.getHeight() / Math.max(scaleA, scaleB));
            drawWidth = (int)(bitmap.getWidth() / Math.max(scaleA, scaleB));
        } else  {
            scaleA = bitmap.getHeight() * 1.0f / reciever.getWidth();
            scaleB = bitmap.getWidth() * 1.0f / reciever.getHeight();
            drawWidth = (int)(bitmap.getHeight() / Math.max(scaleA, scaleB));
            drawHeight = (int)(bitmap.getWidth() / Math.max(scaleA, scaleB));
        }
    }
    /**
     * Returns at once after spawning the render thread. flip, clientType and the view size are
     * captured here, so later changes to them take effect only on the next start.
     */
    @Override
    public void start(View reciever, Surface surface, ScreenMirrorProto.MirrorInfoEntity mirrorInfo, FrameSource source, String deviceId) {
        final SurfaceView surfaceView = (SurfaceView) reciever;
        running.set(true);
        boolean flip = MirrorApplication.getInstance().isFlipScreen();
        this.clientType = MirrorManager.getInstance().getService().getClientInfo().getType();
        final Rect mirrorRect = new Rect(0, 0, (int)(mirrorInfo.getScreenWidth() * mirrorInfo.getMirrorSizePercent()),
                (int)(mirrorInfo.getScreenHeight() * mirrorInfo.getMirrorSizePercent()));
        // Its half width and half height give the destination point for the bitmap's centre.
        final Rect drawRect = new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());

        // With drawPointTable2 this maps drawSel to a corner of the centred draw box: 0 top-left,
        // 1 top-right, 2 bottom-right, 3 bottom-left. Each step turns the image a further quarter
        // turn clockwise.
        final int[] drawPointTable = new int[] { 0, 2, 2, 0 };

        final SurfaceHolder holder = surfaceView.getHolder();
        firstFrame = false;
        frameReady = false;

        final int[] drawPointTable2 = new int[] {1, 1, 3, 3};
        new Thread(new Runnable() {
            @Override
            public void run() {
                logger.debug("Image render thread start");
                while (running.get()) {
                    try {
                        MirrorFrame encodedFrame = source.takeFrame();
                        // This is set before decoding, so it is true even if this frame fails to
                        // draw. Only start clears it.
                        frameReady = true;
                        long s = System.currentTimeMillis();

                        int type = encodedFrame.mFrameDataType;
                        byte[] image = encodedFrame.mFrameData;
                        // a frame without data ends the render loop
                        if (image == null) {
                            break;
                        }
                        // decodeByteArray returns null for undecodable data, and such a frame is
                        // skipped before the canvas is locked.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        if (bitmap == null) {
                            continue;
                        }
                        logTime(s, "ImageRender decode time: ");
                        Canvas canvas = holder.lockCanvas();
                        if (canvas != null) {
                            Matrix matrix = new Matrix();
                            float[] sp = new float[]{
                                    bitmap.getWidth() / 2, bitmap.getHeight() / 2, 0, 0
                            };

                            int drawSel = 0;
                            if(clientType == ScreenMirrorProto.ClientType.iOS){
                                // Byte 49 of the raw frame data is turned into its decimal text,
                                // so only 1, 3, 6 and 8 choose a layout. Any other value leaves
                                // drawSel at 0 and skips computeScale, so the draw size stays as
                                // it was for the previous frame (zero before the first).
                                String orientation = String.valueOf(encodedFrame.mFrameData[49]);
                                if (orientation.equals("1") || orientation.equals("3")){

                                    if (orientation.equals("3")){
                                        drawSel = 2;
                                    }else {
                                        drawSel = 0;
                                    }
                                    // Adds the device rotation in quarter turns, modulo 4; for
                                    // example, orientation 3 with rotation 90 gives drawSel 3,
                                    // which is scaled as a quarter turn.
                                    switch (MirrorActivity.rotation) {
                                        case 90:
                                        case -270:
                                            drawSel += 1;
                                            drawSel %= 4;
                                            break;
                                        case 180:
                                        case -180:
                                            drawSel += 2;
                                            drawSel %= 4;
                                            break;
                                        case 270:
                                        case -90:
                                            drawSel += 3;
                                            drawSel %= 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (drawSel == 0 || drawSel == 2) {
                                        computeScale(reciever, bitmap, 1);
                                    } else {
                                        computeScale(reciever, bitmap, 0);
                                    }
                                }else if (orientation.equals("6") || orientation.equals("8")){

                                    // Same as above, but these values start from a quarter turn;
                                    // for example, 6 with rotation 90 gives drawSel 2, which is
                                    // scaled unrotated.
                                    if (orientation.equals("6")){
                                        drawSel = 1;
                                    }else {
                                        drawSel = 3;
                                    }
                                    switch (MirrorActivity.rotation) {
                                        case 90:
                                        case -270:
                                            drawSel += 1;
                                            drawSel %= 4;
                                            break;
                                        case 180:
                                        case -180:
                                            drawSel += 2;
                                            drawSel %= 4;
                                            break;
                                        case 270:
                                        case -90:
                                            drawSel += 3;
                                            drawSel %= 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (drawSel == 0 || drawSel == 2) {
                                        computeScale(reciever, bitmap, 1);
                                    } else {
                                        computeScale(reciever, bitmap, 0);
                                    }
                                }

                            }else {

                                // A rotation not listed here leaves drawSel at 0 without calling
                                // computeScale, reusing the previous draw size.
                                switch (MirrorActivity.rotation) {
                                    case 0:
                                        drawSel = 0;
                                        computeScale(reciever, bitmap, 1);
                                        break;
                                    case 90:
                                    case -270:
                                        drawSel = 1;
                                        computeScale(reciever, bitmap, 0);
                                        break;
                                    case 180:
                                    case -180:
                                        drawSel = 2;
                                        computeScale(reciever, bitmap, 1);
                                        break;
                                    case 270:
                                    case -90:
                                        drawSel = 3;
                                        computeScale(reciever, bitmap, 0);
                                        break;

                                }
                            }
                            // Clears the whole surface so any area outside the fitted image shows
                            // as black bars.
                            canvas.drawColor(Color.rgb(0, 0, 0));
                            // Holds the left, top, right and bottom edges of the centred draw box;
                            // for example, a 1920x1080 view with a 1440x1080 box gives {240, 0,
                            // 1680, 1080}.
                            int[] drawPointTableValue = new int[] { centerX(surfaceView.getWidth(), drawWidth), centerY(surfaceView.getHeight(), drawHeight),
                                    surfaceView.getWidth() -centerX(surfaceView.getWidth(), drawWidth),
                                    surfaceView.getHeight() -centerY(surfaceView.getHeight(), drawHeight)};
                            float[] dp = new float[] { drawRect.right / 2, drawRect.bottom / 2,
                                    drawPointTableValue[drawPointTable[drawSel]], drawPointTableValue[drawPointTable2[drawSel]]
                            };
                            // With two point pairs the matrix is a rotation, uniform scale and
                            // translation. It sends the bitmap centre to the view centre and the
                            // bitmap origin to the chosen corner, which together fix both the turn
                            // and the size.
                            matrix.setPolyToPoly(sp, 0, dp, 0, 2);
                            // postScale applies after the mapping, so the image is mirrored around
                            // the canvas centre: left-right in portrait, top-bottom otherwise.
                            if (flip) {
                                if(MirrorApplication.getInstance().isPortrait()){
                                    matrix.postScale(-1, 1, canvas.getWidth()/2f, canvas.getHeight()/2f);
                                } else {
                                    matrix.postScale(1, -1, canvas.getWidth()/2f, canvas.getHeight()/2f);
                                }
                            }

                            logTime(s, "ImageRender create Bitmap time: ");
                            canvas.drawBitmap(bitmap, matrix, null);
                            logTime(s, "ImageRender draw Bitmap time: ");
                            holder.unlockCanvasAndPost(canvas);
                            // onFirstFrameShown fires once per start call, after the first posted
                            // canvas.
                            if (!firstFrame ) {
                                firstFrame =true;
                                source.onFirstFrameShown();
                            }
                        }
                        // Runs whether or not a canvas was obtained, so every decoded bitmap is
                        // freed each pass.
                        bitmap.recycle();
                        long end = System.currentTimeMillis();
                        logTime(s, "ImageRender frame show time");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                logger.debug("Image render thread exit");
            }
        }).start();
    }

    StringBuffer sbf = new StringBuffer("");
    @Override
    public boolean isKeyFrameReady() {
        return frameReady;
    }

    @Override
    public void setReleased(boolean released ) {
        flag = released;
    }

    boolean flag = false;
    @Override
    public String getCodecName() {
        return "";
    }

    /**
     * Does not interrupt the thread: it exits only once its current pass ends and the loop checks
     * running again.
     */
    @Override
    public void stop() {
        running.set(false);
    }

}
