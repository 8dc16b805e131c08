package app.album.http;

import android.content.Context;

import app.util.LocaleUtils;
import n5.c_2;

public class LocalizedText {
    @c_2("en")
    public String english;

    @c_2("fa")
    public String persian;

    @c_2("he")
    public String hebrew;

    @c_2("es")
    public String spanish;

    @c_2("tr")
    public String turkish;

    @c_2("ar")
    public String arabic;

    @c_2("vi")
    public String vietnamese;

    @c_2("it")
    public String italian;

    @c_2("ru")
    public String russian;

    @c_2("th")
    public String thai;

    @c_2("my")
    public String burmese;

    @c_2("fr")
    public String french;

    @c_2("pl")
    public String polish;

    @c_2("pt")
    public String portuguese;

    @c_2("ro")
    public String romanian;

    @c_2("zh-rCN")
    public String chineseSimplified;

    @c_2("zh-rTW")
    public String chineseTraditional;

    @c_2("de")
    public String german;

    @c_2("sk")
    public String slovak;

    @c_2("sl")
    public String slovenian;

    @c_2("uk")
    public String ukrainian;

    @c_2("ja")
    public String japanese;

    @c_2("sv")
    public String swedish;

    @c_2("ko")
    public String korean;

    @c_2("no")
    public String norwegian;

    @c_2("nb")
    public String norwegianBokmal;

    @c_2("da")
    public String danish;

    @c_2("nl")
    public String dutch;

    @c_2("fi")
    public String finnish;

    @c_2("el")
    public String greek;

    @c_2("hi")
    public String hindi;

    @c_2("id")
    public String indonesian;

    @c_2("ky")
    public String kyrgyz;

    @c_2("lo")
    public String lao;

    @c_2("mn")
    public String mongolian;

    @c_2("cs")
    public String czech;

    @c_2("kk")
    public String kazakh;

    @c_2("km")
    public String khmer;

    @c_2("ml")
    public String malayalam;

    @c_2("ms")
    public String malay;

    @c_2("ne")
    public String nepali;

    @c_2("hu")
    public String hungarian;

    @c_2("is")
    public String icelandic;

    public String localize(Context context) {
        if (context == null) return english;

        return LocaleUtils.localize(context, this);
    }
}
