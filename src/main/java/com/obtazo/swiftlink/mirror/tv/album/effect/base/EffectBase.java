/*
 * Holds the state shared by every photo transition: two stacked image views, the two decoded
 * photos and the effect length. startEffect decodes the current and next photo files into bitmaps
 * sized to 70% of the foreground view and puts the current photo on the background view. It then
 * calls onPrepareEffect and onStartEffect in that order. Subclasses animate and call
 * reportEffectFinished when done, which forwards to the listener, and recycle frees both photo
 * bitmaps.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect.base;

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

import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

import java.io.File;
import java.util.Random;

public abstract class EffectBase {
    /**
     * Scale factor for working bitmaps: a 1920x1080 foreground gives 1344x756 photos and buffers,
     * trading sharpness for memory.
     */
    protected final double qualityRate = 0.7;

    protected final EffectImageView mForeground;
    protected final EffectImageView mBackground;
    protected final Context mContext;
    protected final int mTotalWidth;
    protected final int mTotalHeight;
    protected BitmapDrawable mCurrentPhoto;
    protected BitmapDrawable mNextPhoto;
    /**
     * Effect length in milliseconds; subclasses read it in onStartEffect, so setDuration only
     * affects effects started after the call.
     */
    protected int mEffectDuration = 2000;

    protected Random mRandom = new Random();

    private OnEffectChangeListener mListener;

    protected void setDuration(int duration) {
        this.mEffectDuration = duration;
    }

    protected EffectBase(Context context, EffectImageView foreground, EffectImageView background, OnEffectChangeListener listener) {
        this.mContext = context;
        this.mForeground = foreground;
        this.mBackground = background;
        this.mListener = listener;
        // The size is captured once here, so the foreground must already be laid out; a view of
        // zero size gives zero dimensions for the whole effect.
        mTotalWidth = (int) (foreground.getWidth() * qualityRate);
        mTotalHeight = (int) (foreground.getHeight() * qualityRate);
    }

    public final void startEffect(File currentPhoto, File nextPhoto) {
        try {
            // Drawers are cleared first so an earlier custom-drawn effect stops painting over the
            // new photos.
            mBackground.setEffectDrawer(null);
            mForeground.setEffectDrawer(null);
            mNextPhoto = getDrawable(nextPhoto);
            // With no current photo, the background view and mCurrentPhoto keep whatever they held
            // before.
            if (currentPhoto != null) {
                mCurrentPhoto = getDrawable(currentPhoto);
                mBackground.setImageDrawable(mCurrentPhoto);
            }

            mBackground.setVisibility(View.VISIBLE);
            mForeground.setVisibility(View.VISIBLE);

            // Preparation must come before start because subclasses build the drawables, bitmaps
            // and drawers there that onStartEffect relies on. Any exception is printed and
            // swallowed, so a failed start never reports a finish.
            onPrepareEffect();
            onStartEffect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onPrepareEffect() {

    }

    protected abstract void onStartEffect();

    protected final void reportEffectFinished() {
        if (mListener != null)
            mListener.onEffectFinished();
    }

    public abstract void stopEffect();

    public void recycle() {
        try {
            mForeground.setImageDrawable(null);
            mBackground.setImageDrawable(null);
            if (mCurrentPhoto != null) {
                mCurrentPhoto.getBitmap().recycle();
                mCurrentPhoto = null;
            }
            mNextPhoto.getBitmap().recycle();
            mNextPhoto = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BitmapDrawable getDrawable(File file) {
        int rotation = 0;
        try {
            // EXIF orientation is read first so the sample size can be computed from the rotated
            // dimensions; if EXIF cannot be read, the undefined value is kept and no rotation is
            // applied.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap bitmap = null;
        int outWidth = 0, outHeight = 0;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
            opt.inJustDecodeBounds = false;
            outWidth = rotation == ExifInterface.ORIENTATION_ROTATE_90 ||
                    rotation == ExifInterface.ORIENTATION_ROTATE_270 ? opt.outHeight : opt.outWidth;
            outHeight = rotation == ExifInterface.ORIENTATION_ROTATE_90 ||
                    rotation == ExifInterface.ORIENTATION_ROTATE_270 ? opt.outWidth : opt.outHeight;

            // The sample size is the smaller whole-number ratio: a 4000x3000 photo into 1344x756
            // gives min(2, 3) = 2 and decodes at 2000x1500; with ROTATE_90 the sides swap to
            // 3000x4000 and give min(2, 5) = 2. A photo smaller than the target gives 0, which
            // BitmapFactory treats as 1.
            opt.inSampleSize = Math.min(outWidth / mTotalWidth,
                    outHeight / mTotalHeight);
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            // Any decode failure falls back to the bundled placeholder image.
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.broken);
            rotation = ExifInterface.ORIENTATION_UNDEFINED; // 不旋转
        }

        try {
            if (rotation != ExifInterface.ORIENTATION_UNDEFINED) {
                int originWidth = bitmap.getWidth();
                int originHeight = bitmap.getHeight();
                Matrix matrix = new Matrix();
                int degrees = 0;
                // Only the three pure rotations are applied; other orientation values, including
                // the mirrored ones, leave degrees at 0 and the bitmap unchanged.
                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                }
                if (degrees > 0) {
                    matrix.postRotate(degrees);
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, originWidth, originHeight, matrix, true);
                    bitmap.recycle();
                    bitmap = newBitmap;
                }
            }

            // Every photo is drawn into a canvas of exactly mTotalWidth by mTotalHeight, and the
            // album background color fills the space around the image.
            Bitmap output = Bitmap.createBitmap(mTotalWidth,
                    mTotalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            int color = mContext.getResources().getColor(R.color.album_background);
            canvas.drawColor(color);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);

            final int orignalWidth = bitmap.getWidth();
            final int originalHeight = bitmap.getHeight();
            final Rect src = new Rect(0, 0, orignalWidth, originalHeight);

            int targetWidth = orignalWidth;
            int targetHeight = originalHeight;
            // Oversized images shrink by the larger axis ratio so they fit inside; smaller ones
            // keep their size. For example, 2000x1500 into 1344x756 gives ratios of about 1.49 and
            // 1.98, so 1.98 is used and the image becomes about 1008x756.
            if (targetWidth > mTotalWidth || targetHeight > mTotalHeight) {
                float b = 1.0f * orignalWidth / mTotalWidth;
                float c = 1.0f * originalHeight / mTotalHeight;
                float scale = Math.max(b, c);
                targetWidth = (int) ((float) orignalWidth / scale);
                targetHeight = (int) ((float) originalHeight / scale);
            }

            // The destination is centered, so the 1008-wide example sits 168 pixels from the left
            // edge with almost no top margin.
            final Rect dst = new Rect((mTotalWidth - targetWidth) / 2, (mTotalHeight - targetHeight) / 2,
                    (mTotalWidth - targetWidth) / 2 + targetWidth, (mTotalHeight - targetHeight) / 2 + targetHeight);
            canvas.drawBitmap(bitmap, src, dst, paint);

            bitmap.recycle();

            return new BitmapDrawable(mContext.getResources(), output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface OnEffectChangeListener {
        void onEffectFinished();
    }
}
