package app.util;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import d4.a_2;
import d4.g_2;

/**
 * Request options whose chained calls return this type.
 */
public final class AppRequestOptions extends g_2 {

    /**
     * Each override below only calls super and casts the result, so chained calls keep the
     * AppRequestOptions type. The cast holds only while super returns this object or another
     * instance of this class; otherwise it throws ClassCastException.
     */
    @Override
    public AppRequestOptions a(a_2<?> requestOptions) {
        return (AppRequestOptions) super.a(requestOptions);
    }

    @Override
    public AppRequestOptions d() {
        return (AppRequestOptions) super.d();
    }

    /**
     * clone is overridden as well so that copies also come back typed as AppRequestOptions.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions g(Class<?> clazz) {
        return (AppRequestOptions) super.g(clazz);
    }

    @Override
    public AppRequestOptions h(o3.j_2 diskCacheStrategy) {
        return (AppRequestOptions) super.h(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions i(v3.m_2 downsampleStrategy) {
        return (AppRequestOptions) super.i(downsampleStrategy);
    }

    @Override
    public AppRequestOptions j(int resourceId) {
        return (AppRequestOptions) super.j(resourceId);
    }

    @Override
    public AppRequestOptions u0() {
        return (AppRequestOptions) super.u0();
    }

    @Override
    public AppRequestOptions v0() {
        return (AppRequestOptions) super.v0();
    }

    @Override
    public AppRequestOptions x0() {
        return (AppRequestOptions) super.x0();
    }

    @Override
    public AppRequestOptions y0() {
        return (AppRequestOptions) super.y0();
    }

    @Override
    public AppRequestOptions B0(int width, int height) {
        return (AppRequestOptions) super.B0(width, height);
    }

    @Override
    public AppRequestOptions C0(int priority) {
        return (AppRequestOptions) super.C0(priority);
    }

    @Override
    public AppRequestOptions D0(Priority priority) {
        return (AppRequestOptions) super.D0(priority);
    }

    @Override
    public <Y> AppRequestOptions H0(m3.g_2<Y> key, Y value) {
        return (AppRequestOptions) super.H0(key, value);
    }

    @Override
    public AppRequestOptions I0(m3.f_2 key) {
        return (AppRequestOptions) super.I0(key);
    }

    @Override
    public AppRequestOptions J0(float sizeMultiplier) {
        return (AppRequestOptions) super.J0(sizeMultiplier);
    }

    @Override
    public AppRequestOptions K0(boolean skipMemoryCache) {
        return (AppRequestOptions) super.K0(skipMemoryCache);
    }

    @Override
    public AppRequestOptions M0(m3.l_2<Bitmap> transformation) {
        return (AppRequestOptions) super.M0(transformation);
    }

    @Override
    public AppRequestOptions P0(boolean isTransformationRequired) {
        return (AppRequestOptions) super.P0(isTransformationRequired);
    }
}
