package com.obtazo.swiftlink.mirror.tv.album.effect.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.effect.ImageEffect;

import com.obtazo.swiftlink.mirror.tv.album.effect.BlurEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.ComposeEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.ExpandEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.FlipEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.GridEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.InterlaceEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.MoveStripEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.PageEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.PushEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.PushPlusEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.ScaleEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.ScanEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.ScanRippleEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.ScanStripEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.ShutterEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.SlideEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.TransitionEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.WindmillEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.ZoomEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

import java.util.Arrays;
import java.util.List;

/**
 * Lets an EffectBase effect run in the slideshow's list of ImageEffect transitions: the photos
 * ImageEffect decoded (the next one and the one shown) are scaled to the effect's photo size and
 * handed to it, and the effect's finish is reported as the transition's.
 */
public class EffectBaseTransition extends ImageEffect implements EffectBase.OnEffectChangeListener {
    /** Builds an effect on the two views; each effect's constructor is one. */
    public interface Factory {
        EffectBase create(Context context, EffectImageView foreground, EffectImageView background, EffectBase.OnEffectChangeListener listener);
    }

    /** The photo effects of tv/album/effect. */
    public static final List<Factory> EFFECTS = Arrays.asList(BlurEffect::new, ComposeEffect::new,
            ExpandEffect::new, FlipEffect::new, GridEffect::new, InterlaceEffect::new, MoveStripEffect::new,
            PageEffect::new, PushEffect::new, PushPlusEffect::new, ScaleEffect::new, ScanEffect::new,
            ScanRippleEffect::new, ScanStripEffect::new, ShutterEffect::new, SlideEffect::new,
            TransitionEffect::new, WindmillEffect::new, ZoomEffect::new);

    private final EffectBase effect;

    public EffectBaseTransition(Context context, EffectImageView front, EffectImageView back, EffectListener listener, Factory factory) {
        super(context, front, back, listener);
        this.effect = factory.create(context, front, back, this);
    }

    private BitmapDrawable scaled(BitmapDrawable drawable) {
        Bitmap bitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), effect.mTotalWidth, effect.mTotalHeight, true);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    protected void startEffect() {
        effect.mNextPhoto = scaled(this.currentDrawable);
        // After a video no photo is shown; the effect then runs from the next photo to itself.
        effect.mCurrentPhoto = scaled(this.secondaryDrawable != null ? this.secondaryDrawable : this.currentDrawable);
        // Both views start on the shown photo, at the effect's size, so drawn effects map onto
        // the view like the photo does.
        this.backView.setImageDrawable(effect.mCurrentPhoto);
        this.frontView.setImageDrawable(effect.mCurrentPhoto);
        effect.onPrepareEffect();
        effect.onStartEffect();
    }

    @Override
    public void stop() {
        effect.stopEffect();
    }

    @Override
    public void recycle2() {
        super.recycle2();
        effect.recycle();
    }

    @Override
    public void onEffectFinished() {
        notifyEnded();
    }
}
