/*
 * Glide request builder whose option and load methods return AppRequestBuilder instead of the base
 * RequestBuilder, so a chain of calls keeps this type. Every override passes its arguments
 * unchanged to RequestBuilder and casts the result. All builder state lives in the superclass, so
 * calls can come in any order before the request is started. The casts hold because the superclass
 * returns either this builder or a clone of it, and cloning keeps the runtime class.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.request.BaseRequestOptions;

import java.io.File;

import com.bumptech.glide.load.Option;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private, so only code in app.util can construct one; the arguments go straight to
     * RequestBuilder, which ties the builder to that Glide instance, request manager and result
     * class.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> placeholder(int priority) {
        return (AppRequestBuilder<TranscodeType>) super.placeholder(priority);
    }

    @Override
    public AppRequestBuilder<TranscodeType> priority(Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> key, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.set(key, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key signature) {
        // The key becomes part of Glide's cache key, so a different signature for the same model
        // misses entries cached under the old one.
        return (AppRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @Override
    public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Scales the target size before decoding, and Glide rejects a multiplier outside 0 to 1;
        // for example, 0.5 on a 200 by 100 target decodes at 100 by 50.
        return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean skipDecoderCache) {
        return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(skipDecoderCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> addListener(com.bumptech.glide.request.RequestListener<TranscodeType> target) {
        // Adds to the listeners already set instead of replacing them.
        return (AppRequestBuilder<TranscodeType>) super.addListener(target);
    }

    @Override
    public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Merges the given options into this builder, for example an AppRequestOptions built
        // elsewhere; options set on both sides take the given value.
        return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> circleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.circleCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // Returns a separate builder with the same settings, so it can be changed or loaded again
        // without affecting this one.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> error(int errorPlaceholder) {
        return (AppRequestBuilder<TranscodeType>) super.error(errorPlaceholder);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(File file) {
        return (AppRequestBuilder<TranscodeType>) super.load(file);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Integer id) {
        return (AppRequestBuilder<TranscodeType>) super.load(id);
    }

    /**
     * Catch-all overload; the File, Integer and String overloads are picked when the argument's
     * static type matches, and this one is used for any other model.
     */
    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(String string) {
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    /**
     * The optional transforms apply only to resource types Glide has a matching transformation for
     * and are skipped otherwise, while circleCrop above makes the transformation required.
     */
    @Override
    public AppRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        // Fixes the target size in pixels to these values instead of the size measured from the
        // target view.
        return (AppRequestBuilder<TranscodeType>) super.override(width, height);
    }
}
