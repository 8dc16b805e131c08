/*
 * Describes what a codec accepts: a frame-rate range, a range of MirrorQuality constants, and a
 * set of quality values to exclude. Callers ask whether a given frame rate or quality can be used,
 * or whether any quality in the range survives the exclusions.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.util.Range;

import java.util.HashSet;

public class CodecCapabilities {
    private Range<Integer> mFrameRateRange;
    private Range<MirrorQuality> mQualityRange;
    private HashSet<Float> mExceptQualitySet;

    public CodecCapabilities(Range<Integer> frameRateRange, Range<MirrorQuality> qualityRange, HashSet<Float> exceptQualitySet) {
        mFrameRateRange = frameRateRange;
        mQualityRange = qualityRange;
        mExceptQualitySet = exceptQualitySet;

    }

    public boolean hasUsableQuality() {
        if (mExceptQualitySet == null || mExceptQualitySet.isEmpty()) {
            return true;
        }

        boolean result = false;

        // Walks enum ordinals from lower to upper inclusive, so the range follows MirrorQuality
        // declaration order. The result is true as soon as one quality's value is not excluded.
        for (int i = mQualityRange.getLower().ordinal(); i <= mQualityRange.getUpper().ordinal(); i++) {
            float quality = MirrorQuality.values()[i].getQuality();
            result |= !mExceptQualitySet.contains(quality);
        }
        return result;
    }

    public boolean isQualityUsable(MirrorQuality quality) {
        if (mQualityRange.contains(quality)) {
            if (mExceptQualitySet == null || mExceptQualitySet.isEmpty()) {
                return true;
            }

            // Exclusion matches on the float value, so constants sharing a value are excluded
            // together.
            return !mExceptQualitySet.contains(quality.getQuality());
        } else {
            return false;
        }
    }

    public boolean isFrameRateUsable(int frameRate) {
        return mFrameRateRange.contains(frameRate);
    }

}
