/*
 * Chooses which translation of a LocalizedText to show. getChineseVariant sorts the context's
 * locale into simplified Chinese, traditional Chinese or other. localize uses that first and
 * otherwise switches on the application locale's language code. A missing or empty translation
 * gives an empty string. isSimplifiedChineseRegion combines the simplified variant with a fixed
 * UTC+8 time-zone check.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import app.album.http.LocalizedText;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.util.Locale;
import java.util.TimeZone;

public class LocaleUtils {

    /**
     * OTHER means the language is not Chinese at all.
     */
    public static enum ChineseVariant {SIMPLIFIED, TRADITIONAL, OTHER}

    /**
     * Checks language, then country, then script. A Chinese locale that matches no known country
     * or script counts as simplified. For example, zh-Hant-US has no matching country, so its
     * script gives TRADITIONAL, and a plain "zh" gives SIMPLIFIED.
     */
    public static ChineseVariant getChineseVariant(Context context) {
        var locale = getLocale(context);
        var language = locale.getLanguage();
        // Only Chinese locales are split into simplified and traditional
        if (!"zh".equals(language))
            return ChineseVariant.OTHER;

        var country = locale.getCountry();
        // Country wins over script, so zh-Hans-TW is classed as traditional.
        switch (country) {
            case "CN": // China
            case "SG": // Singapore
            {
                return ChineseVariant.SIMPLIFIED;
            }
            case "TW": // Taiwan
            case "HK": // Hong Kong (SAR China)
            case "MO": // Macao (SAR China)
            {
                return ChineseVariant.TRADITIONAL;
            }
        }

        var script = locale.getScript();
        if ("Hant".equals(script)) {
            return ChineseVariant.TRADITIONAL;
        }
        if ("Hans".equals(script)) {
            return ChineseVariant.SIMPLIFIED;
        }
        return ChineseVariant.SIMPLIFIED;
    }

    /**
     * Uses the first configured locale on API 24 and above, and the single locale field on older
     * versions.
     */
    private static Locale getLocale(Context context) {
        var configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        } else {
            return configuration.locale;
        }
    }

    public static String localize(Context context, LocalizedText text) {
        if (text == null) {
            return "";
        }
        // The language code comes from the application's locale, but the Chinese variant comes
        // from the context. If the context is Chinese and the application locale is English, the
        // result is still Chinese.
        var locale = MirrorApplication.getInstance().getLocale();
        final var language = locale.getLanguage();
        locale.getCountry();
        var cv = getChineseVariant(context);
        String localized;
        if (cv == ChineseVariant.SIMPLIFIED) {
            localized = text.chineseSimplified;
        } else if (cv == ChineseVariant.TRADITIONAL) {
            localized = text.chineseTraditional;
        } else {
            // Only the language code counts, so pt-BR and pt-PT both give the Portuguese text.
            // Unlisted codes, including "zh" when the context is not Chinese, fall back to
            // English.
            switch (language) {
                case "en":
                    localized = text.english;
                    break;
                case "ko":
                    localized = text.korean;
                    break;
                case "ru":
                    localized = text.russian;
                    break;
                case "mn":
                    localized = text.mongolian;
                    break;
                case "ky":
                    localized = text.kyrgyz;
                    break;
                case "kk":
                    localized = text.kazakh;
                    break;
                case "ar":
                    localized = text.arabic;
                    break;
                case "de":
                    localized = text.german;
                    break;
                case "ro":
                    localized = text.romanian;
                    break;
                case "vi":
                    localized = text.vietnamese;
                    break;
                case "fr":
                    localized = text.french;
                    break;
                case "ja":
                    localized = text.japanese;
                    break;
                case "uk":
                    localized = text.ukrainian;
                    break;
                case "es":
                    localized = text.spanish;
                    break;
                case "pl":
                    localized = text.polish;
                    break;
                case "tr":
                    localized = text.turkish;
                    break;
                case "pt":
                    localized = text.portuguese;
                    break;
                case "lo":
                    localized = text.lao;
                    break;
                case "km":
                    localized = text.khmer;
                    break;
                case "my":
                    localized = text.burmese;
                    break;
                case "hi":
                    localized = text.hindi;
                    break;
                case "ne":
                    localized = text.nepali;
                    break;
                case "fa":
                    localized = text.persian;
                    break;
                case "it":
                    localized = text.italian;
                    break;
                case "ml":
                    localized = text.malayalam;
                    break;
                case "cs":
                    localized = text.czech;
                    break;
                case "el":
                    localized = text.greek;
                    break;
                case "fi":
                    localized = text.finnish;
                    break;
                case "he":
                case "iw": // the older code for Hebrew, which Android reports
                    localized = text.hebrew;
                    break;
                case "sk":
                    localized = text.slovak;
                    break;
                case "hu":
                    localized = text.hungarian;
                    break;
                case "da":
                    localized = text.danish;
                    break;
                // "nb" and "no" read separate fields, so each needs its own translation.
                case "nb":
                    localized = text.norwegianBokmal;
                    break;
                case "ms":
                    localized = text.malay;
                    break;
                case "no":
                    localized = text.norwegian;
                    break;
                case "th":
                    localized = text.thai;
                    break;
                case "nl":
                    localized = text.dutch;
                    break;
                case "sv":
                    localized = text.swedish;
                    break;
                case "id":
                case "in": // the older code for Indonesian, which Android reports
                    localized = text.indonesian;
                    break;
                case "is":
                    localized = text.icelandic;
                    break;
                case "sl":
                    localized = text.slovenian;
                    break;
                default:
                    localized = text.english;
                    break;
            }
        }
        // A missing or empty translation becomes "" and does not fall back to English.
        return nullToEmpty(localized);
    }

    public static boolean isUtcPlus8() {
        // The raw offset ignores daylight saving, so any zone whose standard offset is +8 passes,
        // whatever its location.
        TimeZone tz = TimeZone.getDefault();
        // UTC+8 in milliseconds
        return tz.getRawOffset() == 28800000;
    }

    public static boolean isSimplifiedChineseRegion(Context context) {
        return isUtcPlus8() && getChineseVariant(context) == ChineseVariant.SIMPLIFIED;
    }

    private static String nullToEmpty(String value) {
        return value == null || value.isEmpty() ? "" : value;
    }

    /** The language code of the context's locale, e.g. "en". */
    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }
}
