package app.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import d4.a_2;

import java.io.File;

import m3.g_2;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * The constructor is package-private, so only code in app.util can create these builders
     * directly.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each override below only calls super and casts, so chained calls keep the AppRequestBuilder
     * type. Because of erasure, only the class is checked at runtime; TranscodeType is not. If
     * super returns a different builder class, the cast throws ClassCastException.
     */
    @Override
    public AppRequestBuilder<TranscodeType> C0(int priority) {
        return (AppRequestBuilder<TranscodeType>) super.C0(priority);
    }

    @Override
    public AppRequestBuilder<TranscodeType> D0(Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.D0(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> H0(g_2<Y> key, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.H0(key, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> I0(m3.f_2 signature) {
        return (AppRequestBuilder<TranscodeType>) super.I0(signature);
    }

    @Override
    public AppRequestBuilder<TranscodeType> J0(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.J0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> K0(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.K0(skipMemoryCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> M0(m3.l_2<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.M0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> P0(boolean skipDecoderCache) {
        return (AppRequestBuilder<TranscodeType>) super.P0(skipDecoderCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> Q0(d4.f_2<TranscodeType> target) {
        return (AppRequestBuilder<TranscodeType>) super.Q0(target);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(a_2<?> requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> e() {
        return (AppRequestBuilder<TranscodeType>) super.e();
    }

    /**
     * clone is overridden as well so that copied builders stay typed for further chaining.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> g(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.g(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h(o3.j_2 strategy) {
        return (AppRequestBuilder<TranscodeType>) super.h(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> i(v3.m_2 downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.i(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> j(int errorPlaceholder) {
        return (AppRequestBuilder<TranscodeType>) super.j(errorPlaceholder);
    }

    /**
     * The overloads taking File, Integer, Object and String differ only in parameter type. Each
     * one keeps the chain typed as AppRequestBuilder.
     */
    @Override
    public AppRequestBuilder<TranscodeType> d1(File file) {
        return (AppRequestBuilder<TranscodeType>) super.d1(file);
    }

    @Override
    public AppRequestBuilder<TranscodeType> e1(Integer id) {
        return (AppRequestBuilder<TranscodeType>) super.e1(id);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f1(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.f1(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g1(String string) {
        return (AppRequestBuilder<TranscodeType>) super.g1(string);
    }

    @Override
    public AppRequestBuilder<TranscodeType> u0() {
        return (AppRequestBuilder<TranscodeType>) super.u0();
    }

    @Override
    public AppRequestBuilder<TranscodeType> v0() {
        return (AppRequestBuilder<TranscodeType>) super.v0();
    }

    @Override
    public AppRequestBuilder<TranscodeType> x0() {
        return (AppRequestBuilder<TranscodeType>) super.x0();
    }

    @Override
    public AppRequestBuilder<TranscodeType> y0() {
        return (AppRequestBuilder<TranscodeType>) super.y0();
    }

    @Override
    public AppRequestBuilder<TranscodeType> B0(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.B0(width, height);
    }
}
