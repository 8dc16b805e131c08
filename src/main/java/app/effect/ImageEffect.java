/*
 * Decodes photo files into view-sized drawables off the main thread and installs them on a front
 * and a back EffectImageView for subclasses to animate. applyAsync starts a thread that decodes
 * and then posts applyDrawables to the hosting activity's UI thread, which recycles the previous
 * effect, installs the drawables, and calls onPrepare and then startEffect; subclasses call
 * notifyEnded when their animation finishes. applyStaticAsync follows the same path but only
 * places the images. Both paths decode to the view size captured in the constructor.
 */
package app.effect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.View;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumShowActivity;
import com.obtazo.swiftlink.mirror.tv.album.AlbumShowWithVideoActivity;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

import java.io.File;
import java.util.Random;

import org.apache.log4j.Logger;

public abstract class ImageEffect {
  private Logger logger = Logger.getLogger("EffectBase");
  protected final Context context;
  protected final EffectImageView frontView;
  protected final EffectImageView backView;
  protected BitmapDrawable currentDrawable;
  protected BitmapDrawable secondaryDrawable;
  protected final double scaleFactor = 1;
  protected final int viewWidth;
  protected final int viewHeight;
  private EffectListener listener;
  protected int duration = 2000;
  protected Random random = new Random();

  protected ImageEffect(Context context, EffectImageView front, EffectImageView back, EffectListener listener) {
    this.context = context;
    this.frontView = front;
    this.backView = back;
    this.listener = listener;
    // The size is read once here, so the views must already be laid out; later resizes are not
    // picked up.
    this.viewWidth = (int) (this.frontView.getWidth() * scaleFactor);
    this.viewHeight = (int) (this.frontView.getHeight() * scaleFactor);
  }

  /**
   * Failures are logged and yield null; the global angle from MirrorApplication is added to each
   * image's EXIF rotation.
   */
  private BitmapDrawable decodeDrawable(File file, ScaleType scaleType) {
    BitmapDrawable drawable = null;
    try {
      drawable = loadScaledDrawable(file, scaleType, viewWidth, viewHeight, this.context, MirrorApplication.getInstance().getAngle());
    } catch (Exception e) {
      logger.error("Exception on getDrawable, ex = " + e);
    }
    return drawable;
  }

  /**
   * Returns a width-by-height bitmap filled with the album background colour with the image drawn
   * into it, falls back to the broken-image resource when decoding yields nothing, and returns
   * null if drawing throws.
   */
  public static BitmapDrawable loadScaledDrawable(File file, ScaleType scaleType, int width, int height, Context context, int angle) {
    int exAngle = 0;
    try {
      ExifInterface exif = new ExifInterface(file.getAbsolutePath());
      int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
      switch (rotation) {
        case ExifInterface.ORIENTATION_ROTATE_270:
          exAngle = 270;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          exAngle = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_90:
          exAngle = 90;
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    Bitmap sketchBitmap = null;
    try {
      BitmapFactory.Options opt = new BitmapFactory.Options();
      // The first pass reads only the pixel dimensions, so the sample size can be chosen before
      // any pixels are allocated.
      opt.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
      opt.inJustDecodeBounds = false;
      // 如果拍照时角度是90或270，手机端旋转之后就需要用宽度除以高度
      boolean isRotate = (exAngle == 90 || exAngle == 270) ^ (angle == 90 || angle == 270);
      // The XOR makes two quarter turns cancel: EXIF 90 with angle 270 totals 360, so the stored
      // width and height are compared as they are.
      int bw = isRotate ? opt.outHeight : opt.outWidth;
      int bh = isRotate ? opt.outWidth : opt.outHeight;
      int wScale = bw / width;
      int hScale = bh / height;
      // The smaller integer ratio keeps the decoded image at least as large as the view on both
      // axes; 4000x3000 into 1920x1080 gives 2 and 2, so 2. Ratios below 1 decode at full size,
      // and BitmapFactory rounds other values down to a power of two.
      opt.inSampleSize = Math.min(wScale, hScale);
      sketchBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (sketchBitmap == null) {
      sketchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken);
      exAngle = 0;
    }

    try {
      // 判断整体旋转角度，如果使用拍照时自辨识的旋转角度，就需要考虑调用端发来的角度值
      if (exAngle == 0 && angle <= 0) {
      } else {
        int w = sketchBitmap.getWidth();
        int h = sketchBitmap.getHeight();
        Matrix m = new Matrix();
        // EXIF 270 with angle 180 gives 450 % 360 = 90; a total of 0 or below leaves the bitmap as
        // decoded.
        int totalAngle = (exAngle + angle) % 360;
        if (totalAngle > 0) {
          m.postRotate(totalAngle);
          Bitmap rotateBitmap = Bitmap.createBitmap(sketchBitmap, 0, 0, w, h, m, true);
          sketchBitmap.recycle();
          sketchBitmap = rotateBitmap;
        }
      }

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(context.getResources().getColor(R.color.album_background));
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      int sW = sketchBitmap.getWidth();
      int sH = sketchBitmap.getHeight();
      Rect src = new Rect(0, 0, sW, sH);
      Rect dst;
      switch (scaleType) {
        case fitXY:
          dst = new Rect(0, 0, width, height);
          break;
        case cropCenter: {
          float xScale = width * 1f / sW;
          float yScale = height * 1f / sH;
          // cropCenter takes the larger scale so the image covers the target: a 1000x1000 image in
          // 1920x1080 scales by 1.92 to 1920x1920, spanning y -420 to 1500, so its top and bottom
          // are cut off.
          float scale = Math.max(xScale, yScale);
          int realWidth = (int) (sW * scale);
          int realHeight = (int) (sH * scale);
          dst = new Rect((width - realWidth) / 2, (height - realHeight) / 2, (width + realWidth) / 2, (height + realHeight) / 2);
          break;
        }
        case fitCenter:
        default: {
          float xScale = width * 1f / sW;
          float yScale = height * 1f / sH;
          // fitCenter, also used for any other value, takes the smaller scale so the whole image
          // fits: the same image scales by 1.08 to 1080x1080, spanning x 420 to 1500, with
          // background bars at the sides.
          float scale = Math.min(xScale, yScale);
          int realWidth = (int) (sW * scale);
          int realHeight = (int) (sH * scale);
          dst = new Rect((width - realWidth) / 2, (height - realHeight) / 2, (width + realWidth) / 2, (height + realHeight) / 2);
          break;
        }
      }
      canvas.drawBitmap(sketchBitmap, src, dst, paint);
      // The source is recycled once it has been copied, so the returned drawable holds the only
      // remaining pixels.
      sketchBitmap.recycle();
      return new BitmapDrawable(context.getResources(), bitmap);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Runs on the worker thread. Views are touched only when the context is one of the two album
   * activities, through their UI thread; with any other or a null context nothing is applied and
   * onLoaded is called from the worker thread.
   */
  private void decodeAndApply(File currentFile, ScaleType scaleType, File secondaryFile, ImageEffect previewsEffect, EffectListener listener) {
    try {
      BitmapDrawable currentDrawable = this.decodeDrawable(currentFile, scaleType);
      BitmapDrawable secondaryDrawable = secondaryFile != null ? this.decodeDrawable(secondaryFile, scaleType) : null;
      if(this.context != null) {
        Activity activity = null;
        if(this.context instanceof AlbumShowActivity) {
          activity = (AlbumShowActivity) this.context;
        } else if(this.context instanceof AlbumShowWithVideoActivity) {
          activity = (AlbumShowWithVideoActivity) this.context;
        }
        if (activity != null) {
          activity.runOnUiThread(() -> applyDrawables(previewsEffect, currentDrawable, secondaryDrawable, listener));
        } else if(listener != null) {
          listener.onLoaded();
        }
      } else if(listener != null) {
        listener.onLoaded();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Recycling the previous effect first clears both views and frees its bitmaps before this
   * effect's are set. onPrepare runs before startEffect because subclasses such as ClipEffect
   * build the animated drawable there. onLoaded fires even when a step throws.
   */
  private void applyDrawables(ImageEffect previewsEffect, BitmapDrawable currentDrawable, BitmapDrawable secondaryDrawable, EffectListener listener) {
    try {
      if(previewsEffect != null) {
        previewsEffect.recycle();
      }
      this.backView.setEffectDrawer(null);
      this.frontView.setEffectDrawer(null);
      this.currentDrawable = currentDrawable;
      if (secondaryDrawable != null) {
        this.secondaryDrawable = secondaryDrawable;
        this.backView.setImageDrawable(secondaryDrawable);
      }
      this.backView.setVisibility(View.VISIBLE);
      this.frontView.setVisibility(View.VISIBLE);

      this.onPrepare();

      this.startEffect();
    } catch (Exception e) {
      e.printStackTrace();
    }
    if(listener != null) {
      listener.onLoaded();
    }
  }

  protected void onPrepare() {
  }

  protected abstract void startEffect();

  public abstract void stop();

  /**
   * Any exception is printed and swallowed, so the steps after it are skipped.
   */
  public void recycle() {
    try {
      this.frontView.setImageDrawable(null);
      this.backView.setImageDrawable(null);
      if (this.secondaryDrawable != null) {
        this.secondaryDrawable.getBitmap().recycle();
        this.secondaryDrawable = null;
      }
      this.currentDrawable.getBitmap().recycle();
      this.currentDrawable = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The lambda passes secondary as decodeAndApply's current file and current as its secondary
   * file; each call starts a new thread, and nothing stops an earlier one that is still decoding.
   */
  public final void applyAsync(File current, File secondary, ScaleType scaleType, ImageEffect previewsEffect, EffectListener listener) {
    new Thread(() -> this.decodeAndApply(secondary, scaleType, current, previewsEffect, listener)).start();
  }

  public final void applyStaticAsync(File current, File secondary, ScaleType scaleType, EffectListener listener) {
    new Thread(() -> this.decodeAndApplyStatic(secondary, scaleType, current, listener)).start();
  }

  private void decodeAndApplyStatic(File currentFile, ScaleType scaleType, File secondaryFile, EffectListener callback) {
    try {
      BitmapDrawable currentDrawable = this.decodeDrawable(currentFile, scaleType);
      BitmapDrawable secondaryDrawable = null;
      if(secondaryFile != null) {
        secondaryDrawable = this.decodeDrawable(secondaryFile, scaleType);
      }
      BitmapDrawable loadedSecondary = secondaryDrawable;
      // Only AlbumShowActivity gets the images placed; otherwise onApplied is called from the
      // worker thread with no view changes.
      if(this.context != null && this.context instanceof AlbumShowActivity) {
        ((AlbumShowActivity) this.context).runOnUiThread(() -> applyStatic(currentDrawable, loadedSecondary, callback));
      } else if(callback != null) {
        callback.onApplied();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Unlike applyDrawables, the first drawable goes to the back view and the second, when present,
   * to the front view, and no effect starts.
   */
  private void applyStatic(BitmapDrawable firstDrawable, BitmapDrawable secondDrawable, EffectListener callback) {
    try {
      this.backView.setEffectDrawer(null);
      this.frontView.setEffectDrawer(null);
      this.currentDrawable = firstDrawable;
      this.backView.setImageDrawable(firstDrawable);
      if (secondDrawable != null) {
        this.secondaryDrawable = secondDrawable;
        this.frontView.setImageDrawable(secondDrawable);
      }
      this.backView.setVisibility(View.VISIBLE);
      this.frontView.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if(callback != null) {
      callback.onApplied();
    }
  }

  /**
   * Forwards onFinished to the listener given at construction, not the one passed to applyAsync.
   */
  protected final void notifyEnded() {
    if(this.listener != null) {
      this.listener.onFinished();
    }
  }

  public enum ScaleType {
    fitCenter,
    fitXY,
    cropCenter
  }

  public interface EffectListener {
    void onLoaded();
    void onFinished();
    void onApplied();
  }
}
