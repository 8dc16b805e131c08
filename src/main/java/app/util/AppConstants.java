/*
 * Holds app-wide settings read elsewhere: intent action strings, pairing page URL templates, the
 * companion explorer package, network timeouts, a size limit, a retry count and asset URLs for the
 * privacy and license pages. Every field is public static and not final, so any code can reassign
 * it at runtime.
 */
package app.util;

public class AppConstants {

    public static String PAIR_DEVICE_ACTION = "com.obtazo.swiftlink.mirror.tv.PAIR_DEVICE";
    public static String REQUEST_PERMISSION_ACTION = "com.obtazo.swiftlink.mirror.tv.REQUEST_PERMISSION";
    /**
     * The bracketed tokens such as [ip] are literal text here; nothing in this class substitutes
     * them.
     */
    public static String WEB_URL_TEMPLATE = "https://www.pairing.example?1=[ip]&2=[ssid]&3=[port]&4=[selfVersion]&5=[deviceName]&6=[targetVersion]&7=[deviceType]";
    public static String WEB_URL_TEMPLATE_PAGE ="https://pairing.example/p.html?1=[ip]&2=[ssid]&3=[port]&4=[selfVersion]&5=[deviceName]&6=[targetVersion]&7=[deviceType]";
    public static String EXPLORER_PACKAGE = "com.obtazo.swiftlink.mirror.explorer";
    public static String INSTALL_APK_ACTION = "com.obtazo.swiftlink.mirror.explorer.action.INSTALL_APK";
    public static String APP_VERSION = "3.0.6.0";
    /**
     * 10 * 1000 = 10000 milliseconds, ten seconds.
     */
    public static int CONNECT_TIMEOUT_MS = 10 * 1000;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    public static int MAX_UPLOAD_SIZE = 10 * 1024 * 1024;

    public static int READ_TIMEOUT_MS = 15 * 1000;
    public static int WRITE_TIMEOUT_MS = 30 * 1000;
    public static int MAX_RETRY_COUNT = 15;

    /**
     * android_asset URLs resolve to files packaged in the app's assets folder.
     */
    public static String PRIVACY_URL_ZH = "file:///android_asset/privacy_zh-CN.htm";
    public static String PRIVACY_URL_EN = "file:///android_asset/privacy_en-US.htm";

    public static String LICENSE_URL_ZH = "file:///android_asset/license_zh-CN.htm";
    public static String LICENSE_URL_EN = "file:///android_asset/license_en-US.htm";

}
