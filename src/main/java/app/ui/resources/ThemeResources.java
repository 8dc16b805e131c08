/*
 * Reads styled attributes at index i. When an attribute references a resource, the helpers load it
 * through AppCompatResources first and otherwise fall back to the array's own getter. Two further
 * checks compare the configured font scale against fixed thresholds.
 */
package app.ui.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

public class ThemeResources {
    public static ColorStateList loadColorStateList(Context context, TypedArray attributes, int i) {
        int resourceId;
        ColorStateList colorStateList;
        // The resource id is tried first through AppCompatResources; an absent attribute, an id of
        // 0, or a null result there falls back to the array's own color lookup.
        if (attributes.hasValue(i) && (resourceId = attributes.getResourceId(i, 0)) != 0 && (colorStateList = AppCompatResources.getColorStateList(context, resourceId)) != null) {
            return colorStateList;
        }
        return attributes.getColorStateList(i);
    }

    /**
     * Follows the same order as loadColorStateList, but for AppCompat's TintTypedArray wrapper.
     */
    public static ColorStateList loadColorStateListCompat(Context context, TintTypedArray attributes, int i) {
        int resourceId;
        ColorStateList colorStateList;
        if (attributes.hasValue(i) && (resourceId = attributes.getResourceId(i, 0)) != 0 && (colorStateList = AppCompatResources.getColorStateList(context, resourceId)) != null) {
            return colorStateList;
        }
        return attributes.getColorStateList(i);
    }

    /**
     * Returns defaultValue when the attribute, or the theme attribute it points to, has no
     * dimension.
     */
    public static int loadDimensionPixelSize(Context context, TypedArray attributes, int i, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        // A theme attribute reference is resolved against the current theme
        if (attributes.getValue(i, typedValue) && typedValue.type == 2) {
            TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
            int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(0, defaultValue);
            // The array obtained from the theme is recycled here because it is used only inside
            // this method.
            obtainStyledAttributes.recycle();
            return dimensionPixelSize;
        }
        return attributes.getDimensionPixelSize(i, defaultValue);
    }

    /**
     * Tries the referenced drawable through AppCompatResources, then falls back to the array's own
     * drawable.
     */
    public static Drawable loadDrawable(Context context, TypedArray attributes, int i) {
        Drawable drawable;
        int resourceId;
        if (attributes.hasValue(i) && (resourceId = attributes.getResourceId(i, 0)) != 0 && (drawable = AppCompatResources.getDrawable(context, resourceId)) != null) {
            return drawable;
        }
        return attributes.getDrawable(i);
    }

    /**
     * Returns i when that attribute is set, otherwise fallbackIndex, so callers can read whichever
     * index actually has a value.
     */
    static int getIndexIfDefined(TypedArray attributes, int i, int fallbackIndex) {
        return attributes.hasValue(i) ? i : fallbackIndex;
    }

    /**
     * Returns null when the attribute is unset or has resource id 0; otherwise builds a
     * TextAppearance from that style.
     */
    public static TextAppearance loadResourceIfDefined(Context context, TypedArray attributes, int i) {
        int resourceId;
        if (!attributes.hasValue(i) || (resourceId = attributes.getResourceId(i, 0)) == 0) {
            return null;
        }
        return new TextAppearance(context, resourceId);
    }

    /**
     * A font scale of 2.0 meets both this threshold and the 2.0 one below; 1.3 meets only this
     * one.
     */
    public static boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
