/*
 * Maps four mirror quality levels to fractions of full size, and looks a level up by its exact
 * fraction value.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

public enum MirrorQuality {
    Low(0.25f),
    Normal(0.5f),
    High(0.75f),
    Ultra(1.0f),
    ;

    private float mQuality;

    MirrorQuality(float quality) {
        mQuality = quality;
    }

    public float getQuality() {
        return mQuality;
    }

    public static MirrorQuality fromQuality(float quality) {
        for (MirrorQuality em : MirrorQuality.values()) {
            if (Float.compare(em.getQuality(), quality) == 0) {
                return em;
            }
        }
        // Any value with no exact match, such as 0.6f, falls back to Normal.
        return Normal;
    }
}
