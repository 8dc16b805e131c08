/*
 * Stateless static helpers. They look up the device name, compare dotted version strings, render
 * QR codes to bitmaps with ZXing, and query package info and the version name. They also convert
 * UUIDs to and from 16 bytes and do a blocking read of a fixed byte count. The only shared data is
 * a fixed set of country codes built at class load. Most helpers turn failures into a neutral
 * result (0, null or an empty string) instead of throwing; readFully and encodeQrCode let some
 * errors through to the caller.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class CommonUtils {

    /**
     * Two-letter country codes, filled once when the class loads. Lookups match the exact
     * uppercase string.
     */
    private static final Set<String> COUNTRY_CODES = new HashSet<>(Arrays.asList(
            "AL","DZ","AO","AG","AR","AM","AU","AT","AZ","BS","BH","BE","BZ","BJ","BM","BO","BA","BW","BR","VG","BG","BF","KH",
            "CM","CA","CV","KY","TD","CL","CO","CR","CI","HR","CY","CZ","DK","DM","DO","EC","EG","SV","EE","FJ","FI","FR","GA",
            "GM","GE","DE","GH","GR","GD","GT","GW","HN","HK","HU","IS","IN","ID","IQ","IE","IL","IT","JM","JP","JO","KZ","KE",
            "KW","KG","LA","LV","LB","LR","LY","LT","LU","MO","MY","MV","ML","MT","MU","MX","MD","MN","MA","MZ","NA","NP","NL",
            "NZ","NI","NE","NG","MK","NO","OM","PK","PA","PG","PY","PE","PH","PL","PT","QA","RO","RW","SA","SN","RS","SC","SL",
            "SG","SK","SI","SB","ZA","ES","LK","SR","SE","CH","TW","TJ","TZ","TH","TO","TT","TN","TR","TM","TC","UG","UA","AE",
            "GB","US","UY","UZ","VU","VN","ZM","CN",  "ZW"
    ));

    /**
     * Tries the "device_name" key in System, then Global, then Secure settings, and falls back to
     * Build.BRAND when all are null or empty.
     */
    public static String getDeviceName(Context context) {
        String name = Settings.System.getString(context.getContentResolver(), "device_name");
        if (TextUtils.isEmpty(name)) {
            name = Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        if (TextUtils.isEmpty(name)) {
            name = Settings.Secure.getString(context.getContentResolver(), "device_name");
        }
        if (TextUtils.isEmpty(name)) {
            name = Build.BRAND;
        }
        return name;
    }

    public static int compareVersionStrings(String version1, String version2) {
        try {
            version1 = version1.replace("(", ".");
            version1 = version1.replace(")", "");
            version2 = version2.replace("(", ".");
            version2 = version2.replace(")", "");
            return compareVersions(version1, version2);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns a positive value if version2 is higher, a negative value if version1 is higher,
     * and 0 if both are equal or cannot be parsed.
     */
    public static int compareVersions(String version1, String version2) {
        try {
            String[] versionArr1 = version1.split("\\.");
            String[] versionArr2 = version2.split("\\.");
            // Parts missing from the shorter string count as 0, so "1.2" equals "1.2.0". For
            // "3.0.6" against "3.0.10", index 2 gives n1=6 and n2=10, and the method returns 4. A
            // non-numeric part throws NumberFormatException and ends in 0, unless an earlier part
            // already differed.
            int max = versionArr1.length > versionArr2.length ? versionArr1.length : versionArr2.length;
            for (int i = 0; i < max; i++) {
                int n1 = i < versionArr1.length ? Integer.valueOf(versionArr1[i]) : 0;
                int n2 = i < versionArr2.length ? Integer.valueOf(versionArr2[i]) : 0;
                if (n1 != n2) {
                    return n2 - n1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // text是二维码内容
    public static Bitmap createQrCodeBitmap(String text, int widthPix, int heightPix) {
        /**
         * 1.设置二维码相关配置
         */
        String characterSet="UTF-8";// 字符转码格式
        ErrorCorrectionLevel errorCorrectionLevel=ErrorCorrectionLevel.M; // 容错率
        int margin= 1;// 空白边距
        int onColor= Color.BLACK;//前景色  默认黑色
        int offColor= Color.WHITE;//背景色  默认白色
        // Passes fixed defaults to encodeQrCode and returns null in the same cases it does.
        return encodeQrCode(text, widthPix, heightPix, characterSet, errorCorrectionLevel,margin, onColor,offColor);
    }

    /**
     * Returns null for empty text, a negative size, or a WriterException. Other exceptions reach
     * the caller.
     */
    public static Bitmap encodeQrCode(String text, int widthPix, int heightPix, String characterSet, ErrorCorrectionLevel errorCorrectionLevel, int margin, int onColor, int offColor) {
        /**
         * 1.判断二维码数据可靠性
         */
        if(TextUtils.isEmpty(text)){
            return null;
        }
        // Zero passes this check; only negative sizes are turned away here.
        if (widthPix < 0 || heightPix < 0) {
            return null;
        }
        /**
         * 2.设置二维码相关配置,生成BitMatrix(位矩阵)对象
         */
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            if(characterSet!=null){
                hints.put(EncodeHintType.CHARACTER_SET, characterSet); // 字符转码格式设置
            }
            if(errorCorrectionLevel!=null){
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel); // 容错率设置
            }
            // MARGIN counts QR modules of quiet zone, not pixels.
            hints.put(EncodeHintType.MARGIN, margin);
            // QRCodeWriter scales the modules by a whole factor and centres them in the requested
            // size. The loop below reads only the widthPix by heightPix area.
            BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            /**
             * 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值
             */
            int[] pixels = new int[widthPix * heightPix];
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫描的结果
            for (int y = 0; y < heightPix; y++) {
                // Row-major layout: with widthPix 200, the point x=5, y=2 lands at index 405.
                for (int x = 0; x < widthPix; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y *widthPix +x] =onColor;//前景色
                    } else {
                        pixels[y * widthPix + x] = offColor;//背景色
                    }
                }
            }
            /**
             * 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象
             */
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            // The stride is widthPix because the pixels array is packed one row after another with
            // no padding.
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            // Only WriterException is caught here. Any other exception reaches the caller.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For example "en-US". An empty country gives "en-".
     */
    public static String getLocaleString() {
        Locale aLocale = Locale.getDefault();
        return aLocale.getLanguage() + "-" + aLocale.getCountry();
    }

    /**
     * Returns null if the app's own package is not found. getVersionName checks for that.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    public static byte[] generateUuidBytes() {
        UUID uuid = UUID.randomUUID();
        return uuidToBytes(uuid);
    }

    /**
     * ByteBuffer is big-endian by default, so the most significant 8 bytes come first.
     * bytesToUuidString reads them back in that order.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        return byteBuffer.array();
    }

    public static String generateUuidString() {
        return UUID.randomUUID().toString();
    }

    public static String bytesToUuidString(byte[] uuidBytes) {
        // Null or any length other than 16 gives null.
        if (uuidBytes == null || uuidBytes.length != 16) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(uuidBytes);
        // Java evaluates arguments left to right, so the first getLong reads bytes 0 to 7 as the
        // most significant half.
        UUID uuid = new UUID(byteBuffer.getLong(), byteBuffer.getLong());
        return uuid.toString();
    }

    /**
     * Returns "" both when package info is missing and when versionName is null or empty, so
     * callers never get null.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        PackageInfo pack = getPackageInfo(context);
        if (pack == null) {
            return versionName;
        }
        versionName = pack.versionName;
        if (versionName == null || versionName.length() <= 0) {
            return "";
        }

        return versionName;
    }

    /**
     * Only NameNotFoundException counts as not installed. A null context or an empty name returns
     * false before any lookup.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Always returns true.
     */
    public static boolean isEnabled() {
        return true;
    }


    /**
     * Reads until length bytes have arrived or the stream ends. Returns the full array, a shorter
     * copy if the stream ended early, or null if nothing was read or read returned 0. A read
     * error is thrown to the caller (the socket threads tell the errors apart). length 0 returns
     * an empty array.
     */
    public static byte[] readFully(InputStream inputStream, int length) throws IOException {
        byte[] result = new byte[length];
        // off counts bytes still missing, and each read writes at index length - off. With length
        // 10, a first read of 4 leaves off at 6, and the next read fills from index 4.
        int off = length;
        for (; off > 0; ) {
            int n = inputStream.read(result, length - off, off);
            if (n > 0) {
                off -= n;
            } else if (n != -1) {
                return null;
            } else {
                break;
            }
        }

        if (off == 0) {
            return result;
        } else if (off == length) {
            return null;
        } else {
            // With length 10 and the stream ending after 7 bytes, off is 3 and a 7-byte copy is
            // returned.
            return Arrays.copyOf(result, length - off);
        }
    }
}
