/*
 * Text and view helpers: marking {braced} parts of a string bold or colored in a TextView,
 * building rounded rectangle drawables, reading screen metrics and checking for a right-to-left
 * default locale. The span helpers are static and strip every brace before setting the text; only
 * createRoundedBackground needs the instance from getInstance.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

public class SpanUtil {

    private static SpanUtil instance =null;


    private SpanUtil(Context context){
    }

    /**
     * The context is not kept; the first call creates the instance and every later call returns
     * that same one.
     */
    public static SpanUtil getInstance(Context context){
        if(instance == null){
            instance = new SpanUtil(context);
        }
        return instance;
    }

    /**
     * 兼容高亮文本
     */
    public static void applyBoldSpans(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) return;

        // Braces are removed up front, so each span index is the original index minus the braces
        // already dropped: two per finished pair plus the current opening one.
        String newText = text.replace("{", "").replace("}", "");
        SpannableString spannableString = new SpannableString(newText);
        int start = -1;
        int spanCount = 0; // 当前是第几个加粗文本

        // 遍历原始text，找到所有{content}
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '{') {
                start = i + 1; // 加粗开始位置：{后第一个字符
            } else if (text.charAt(i) == '}' && start != -1) {
                // 找到一个完整的{content}
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                // 计算在newText中的位置：start - 累计移除的字符数（左括号+右括号各1个）
                int spanStart = start - (spanCount * 2 + 1);
                // Example: for a{bc}d{ef}, the first pair gives start 2 and closing index 4, minus
                // 1 is 1 to 3, which is bc in abcdef; the second gives 7 and 9, minus 3 is 4 to 6,
                // which is ef.
                int spanEnd = i - (spanCount * 2 + 1); // 右括号前一个字符

                // An index outside the stripped text makes setSpan throw; the error is printed and
                // that span skipped while the others still apply.
                try {
                    spannableString.setSpan(boldSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                spanCount++;
                start = -1; // 重置，找下一个加粗文本
            }
        }

        // 更新TextView
        textView.setText(spannableString);
    }

    /**
     * Same brace scan as applyBoldSpans, with a ForegroundColorSpan of the given color in place of
     * bold.
     */
    public static void applyColorSpans(TextView textView, String text,int color) {
        if (TextUtils.isEmpty(text)) return;

        String newText = text.replace("{", "").replace("}", "");
        SpannableString spannableString = new SpannableString(newText);
        int start = -1;
        int spanCount = 0; // 当前是第几个着色文本

        // 遍历原始text，找到所有{content}
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '{') {
                start = i + 1; // 着色开始位置：{后第一个字符
            } else if (text.charAt(i) == '}' && start != -1) {
                // 找到一个完整的{content}
                ForegroundColorSpan boldSpan = new ForegroundColorSpan(color);
                // 计算在newText中的位置：start - 累计移除的字符数（左括号+右括号各1个）
                int spanStart = start - (spanCount * 2 + 1);
                int spanEnd = i - (spanCount * 2 + 1); // 右括号前一个字符

                try {
                    spannableString.setSpan(boldSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                spanCount++;
                start = -1; // 重置，找下一个着色文本
            }
        }

        // 更新TextView
        textView.setText(spannableString);
    }

    /**
     * 自定义圆角矩形
     */
    public GradientDrawable createRoundedBackground(int color, int width, float cornerRadius, int backgroundColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(backgroundColor); // 背景色
        drawable.setCornerRadius(cornerRadius); // 圆角半径

        // color is the stroke color, drawn only for a width above 0; backgroundColor fills the
        // shape.
        if(width >0){
            drawable.setStroke(width,color);
        }
        return drawable;
    }

    // 获取屏幕参数
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // A null context or a missing WindowManager yields the unfilled metrics object rather than
        // null.
        if (context == null) {
            return metrics;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager == null) {
            return metrics;
        }

        Display display = windowManager.getDefaultDisplay();

        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * 判断当前语言是否为 RTL
     */
    public static boolean isRtl() {
        // Decided by the default locale alone.
        Locale locale = Locale.getDefault();
        int direction = TextUtilsCompat.getLayoutDirectionFromLocale(locale);
        return direction == View.LAYOUT_DIRECTION_RTL;
    }


}
