package app.attrs;

import com.obtazo.swiftlink.mirror.tv.R;

/**
 * The attribute arrays that the app's custom views read their XML attributes through.
 */
public class StyleableAttrs {
    public static final int[] COLORFUL_STROKE_CARD = R.styleable.ColorfulStrokeCard;
    public static final int[] TabItem = R.styleable.TabItem;
    public static final int[] DotIndicator = R.styleable.DotIndicator;
    public static final int[] MainLeftItem = R.styleable.MainLeftItem;
    public static final int[] OptionItem = R.styleable.OptionItem;
}
