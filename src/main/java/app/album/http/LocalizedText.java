/*
 * Holds one piece of display text in many languages, filled by Gson from a JSON object whose keys
 * are language codes, and picks the text to show for a context. A key missing from the JSON leaves
 * its field null. The Chinese entries use the region-qualified keys zh-rCN and zh-rTW, which the
 * JSON must match exactly, and Norwegian has both a no and an nb field.
 */
package app.album.http;

import android.content.Context;

import app.util.LocaleUtils;
import com.google.gson.annotations.SerializedName;

public class LocalizedText {
    @SerializedName("en")
    public String english;

    @SerializedName("fa")
    public String persian;

    @SerializedName("he")
    public String hebrew;

    @SerializedName("es")
    public String spanish;

    @SerializedName("tr")
    public String turkish;

    @SerializedName("ar")
    public String arabic;

    @SerializedName("vi")
    public String vietnamese;

    @SerializedName("it")
    public String italian;

    @SerializedName("ru")
    public String russian;

    @SerializedName("th")
    public String thai;

    @SerializedName("my")
    public String burmese;

    @SerializedName("fr")
    public String french;

    @SerializedName("pl")
    public String polish;

    @SerializedName("pt")
    public String portuguese;

    @SerializedName("ro")
    public String romanian;

    @SerializedName("zh-rCN")
    public String chineseSimplified;

    @SerializedName("zh-rTW")
    public String chineseTraditional;

    @SerializedName("de")
    public String german;

    @SerializedName("sk")
    public String slovak;

    @SerializedName("sl")
    public String slovenian;

    @SerializedName("uk")
    public String ukrainian;

    @SerializedName("ja")
    public String japanese;

    @SerializedName("sv")
    public String swedish;

    @SerializedName("ko")
    public String korean;

    @SerializedName("no")
    public String norwegian;

    @SerializedName("nb")
    public String norwegianBokmal;

    @SerializedName("da")
    public String danish;

    @SerializedName("nl")
    public String dutch;

    @SerializedName("fi")
    public String finnish;

    @SerializedName("el")
    public String greek;

    @SerializedName("hi")
    public String hindi;

    @SerializedName("id")
    public String indonesian;

    @SerializedName("ky")
    public String kyrgyz;

    @SerializedName("lo")
    public String lao;

    @SerializedName("mn")
    public String mongolian;

    @SerializedName("cs")
    public String czech;

    @SerializedName("kk")
    public String kazakh;

    @SerializedName("km")
    public String khmer;

    @SerializedName("ml")
    public String malayalam;

    @SerializedName("ms")
    public String malay;

    @SerializedName("ne")
    public String nepali;

    @SerializedName("hu")
    public String hungarian;

    @SerializedName("is")
    public String icelandic;

    /**
     * A null context returns the English text, which is itself null when the JSON had no en key;
     * otherwise the choice is left to LocaleUtils.localize, which receives the whole object.
     */
    public String localize(Context context) {
        if (context == null) return english;

        return LocaleUtils.localize(context, this);
    }
}
