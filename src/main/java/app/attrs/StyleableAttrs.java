package app.attrs;

import com.obtazo.swiftlink.mirror.tv.R;

/**
 * The attribute arrays that the app's custom views read their XML attributes through.
 */
public class StyleableAttrs {
    public static final int[] COLORFUL_STROKE_CARD = R.styleable.ColorfulStrokeCard;
    public static final int[] TabItem = R.styleable.TabItem;
}
