/*
 * Keeps diagnostic files under a "log" folder in the external cache directory, or in the internal
 * cache when there is no external one. These files are a log4j debug log set up on first use,
 * crash files named by timestamp, and a device-info file. Every path comes from getLogDirPath,
 * which builds on resolveBaseDir, so all members use the same folder. Device and video/avc decoder
 * details are written with encodeContent. uploadPendingCrashLogs reads crash files back with
 * decodeContent, hands them to CrashReporter, then copies them to a sibling "crashBackUp" folder
 * and removes them. initLog, reached through getLoggerInstance, is what creates these folders, and
 * writeDeviceInfo expects the log folder to exist already.
 */
package app.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.obtazo.swiftlink.mirror.analytics.model.EventCodecInfo;
import com.obtazo.swiftlink.mirror.analytics.model.EventDeviceInfo;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import app.util.CommonUtils;
import app.util.FileUtils;
import codec.CodecFactory;

public class LogManager {
    /**
     * Set only after initLog succeeds and stays null while it fails, so getLoggerInstance retries
     * initialization on every call until one succeeds.
     */
    private static Logger logger;
    /**
     * Number of days that getRetentionCutoff moves back from today.
     */
    private static int retentionDays = 3;
    /**
     * Fourteen-digit stamp, down to the second, used as the prefix of debug and crash file names
     * and parsed back from those names in uploadPendingCrashLogs; one instance is shared by all
     * the static methods.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

    // 优先使用外部缓存目录，不可用时退回内部缓存目录
    private static File resolveBaseDir(Context context) {
        final File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            return cacheDir;
        }
        return context.getCacheDir();
    }

    /**
     * The version is set only when package info is available, so a failed lookup leaves it unset
     * instead of failing; codec fields come from fillCodecInfo, which catches its own errors.
     */
    public static EventDeviceInfo buildDeviceInfo(Context context) {
        PackageInfo pInfo = CommonUtils.getPackageInfo(context);
        EventDeviceInfo deviceInfo = new EventDeviceInfo();
        if (pInfo != null) {
            deviceInfo.setVersion(pInfo.versionName);
        }
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setBoard(Build.BOARD);
        deviceInfo.setDisplay(Build.DISPLAY);
        deviceInfo.setFingerprint(Build.FINGERPRINT);
        fillCodecInfo(deviceInfo);
        return deviceInfo;
    }

    /**
     * Returns null when the folder is missing (including the empty path from getLogDirPath) or the
     * listing fails, so callers must check for null before iterating.
     */
    public static File[] listLogFiles(Context context) {
        final String logPath = getLogDirPath(context);
        File file = new File(logPath);
        if (!file.exists()) {
            Log.d("Logger", "not exist cacheDir");
            return null;
        }
        File[] files = file.listFiles();
        Log.d("Logger", "files is null? " + (files == null));
        return files;
    }

    /**
     * The result ends with a separator so a file name can be appended directly; an empty string
     * means no base directory was found.
     */
    private static String getLogDirPath(Context context) {
        final File cacheDir = resolveBaseDir(context);
        if (cacheDir == null) {
            return "";
        }
        return cacheDir + File.separator + "log" + File.separator;
    }

    public static void writeDeviceInfo(Context context) {
        String deviceInfoPath = getLogDirPath(context) + "deviceInfo_v3.txt";
        File file = new File(deviceInfoPath);
        // Deleting first matters because RandomAccessFile in "rw" mode writes from offset zero
        // without truncating, so a shorter new payload would otherwise leave old bytes at the end.
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventDeviceInfo deviceInfo = buildDeviceInfo(context);
        String deviceInfoJson = deviceInfo.toJson();
        deviceInfoJson = deviceInfoJson.replace("\\u003d", "=");
        deviceInfoJson = encodeContent(deviceInfoJson);
        RandomAccessFile mm = null;
        try {
            // Throws FileNotFoundException when the log folder has not been created yet; that is
            // only printed, so nothing is written.
            mm = new RandomAccessFile(file, "rw");
            // getBytes uses the default charset, which does not matter here because encodeContent
            // returns Base64 plus a newline, all ASCII.
            mm.write(deviceInfoJson.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mm != null) {
                try {
                    mm.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Collects every decoder that lists video/avc among its types, recording each name with
     * CodecFactory, then reads the name of the platform's default AVC decoder. setCodecs runs only
     * after that default decoder is created, so a failure anywhere in the outer block leaves both
     * the list and the default decoder unset.
     */
    static void fillCodecInfo(EventDeviceInfo info) {
        try {
            final List<EventCodecInfo> codecInfoList = new ArrayList<>();
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                // Encoders are skipped because only decoding capabilities are reported.
                if (codecInfo.isEncoder()) {
                    continue;
                }
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        EventCodecInfo info2 = new EventCodecInfo();
                        info2.setName(codecInfo.getName());
                        CodecFactory.recordDecoder(codecInfo.getName());
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                        info2.setDefaultFormat(capabilities.getDefaultFormat().toString());
                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                        if (videoCapabilities != null) {
                            // A failure in these capability queries leaves the remaining fields
                            // unset, but the entry is still added to the list below.
                            try {
                                info2.setBitrateRange(videoCapabilities.getBitrateRange().toString());
                                info2.setSupportedHeights(videoCapabilities.getSupportedHeights().toString());
                                info2.setSupportedWidths(videoCapabilities.getSupportedWidths().toString());
                                info2.setHeightAlignment(videoCapabilities.getHeightAlignment());
                                info2.setWidthAlignment(videoCapabilities.getWidthAlignment());
                                // isSoftwareOnly and isHardwareAccelerated exist only from API 29,
                                // the first level above P.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                    info2.setIsSoftwareOnly(codecInfo.isSoftwareOnly());
                                }
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                    info2.setIsHardware_accelerated(codecInfo.isHardwareAccelerated());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        Log.i("LOG", info2.toJson());
                        codecInfoList.add(info2);
                    }
                }
            }

            // The decoder is created only to read the name the platform picks for this type, and
            // it is released right after.
            MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            String name = codec.getName();
            // The application's codec name is filled only while it is still empty, so an earlier
            // value is kept.
            if (MirrorApplication.getInstance().getVideoCodecName().isEmpty()) {
                MirrorApplication.getInstance().setVideoCodecName(name);
            }
            info.setDefaultDecoder(codec.getName());
            info.setCodecs(codecInfoList);
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names differ only by the second they are built in, so two calls within the same second
     * return the same path: a fourteen-digit stamp followed by "_crash.txt".
     */
    public static String getCrashLogPath(Context context) {
        Date d = new Date(System.currentTimeMillis());
        String timeStamp = timestampFormat.format(d);
        String crashPath = getLogDirPath(context) + timeStamp + "_crash.txt";
        return crashPath;
    }

    private static Date getRetentionCutoff() {
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar is lenient by default, so a day below 1 rolls into the previous month. On day
        // 10 the result is day 7; on day 2 the value -1 becomes the second-to-last day of the
        // previous month, for example day 29 of a 30-day month.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - retentionDays);
        return cal.getTime();
    }

    private static String getDebugLogPath(Context context) {
        Date d = new Date(System.currentTimeMillis());
        String timeStamp = timestampFormat.format(d);

        // Uses the same stamp as crash files but ends in "_debug.txt", which is how
        // uploadPendingCrashLogs tells the two apart.
        String debugFilePath = getLogDirPath(context) + timeStamp + "_debug.txt";
        return debugFilePath;
    }

    /**
     * The class argument matters only for the first successful initialization. Later calls return
     * that same logger whatever class they pass, and the result is null while initLog keeps
     * failing.
     */
    public static Logger getLoggerInstance(Class clazz, Context context) {
        Log.d("LoggerManager", "getLoggerInstance");
        try {
            if (logger == null) {
                Log.d("LoggerManager", "initLog");
                boolean success = initLog(context);
                Log.d("LoggerManager", "initLog:" + success);
                if (success) {
                    logger = Logger.getLogger(clazz);
                }
                Log.d("LoggerManager", "getLogger:" + logger);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logger;
    }

    private static boolean initLog(Context context) {
        Log.d("LoggerManager", "initLog");
        final LogConfigurator logConfigurator = new LogConfigurator();

        final File cacheDir = resolveBaseDir(context);
        if (cacheDir == null) {
            return false;
        }
        String cacheDirPath = cacheDir.getAbsolutePath();
        if (!cacheDir.exists()) {
            // mkdir creates only one level, which is enough because the base directory is made
            // first and each folder below sits directly under it.
            cacheDir.mkdir();
        }

        String logDirPath = cacheDirPath + File.separator + "log" + File.separator;
        File logDir = new File(logDirPath);
        if (!logDir.exists()) {
            logDir.mkdir();
        }

        // Created here because uploadPendingCrashLogs copies sent crash files into this folder
        // without creating it.
        String crashBackPath = cacheDirPath + File.separator + "crashBackUp" + File.separator;
        File crashBackDir = new File(crashBackPath);
        if (!crashBackDir.exists()) {
            crashBackDir.mkdir();
        }

        // Each initialization starts a new debug file named after the current second.
        String debugFilePath = getDebugLogPath(context);
        File debugLogFile = new File(debugFilePath);
        if (!debugLogFile.exists()) {
            try {
                debugLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            logConfigurator.setUseFileAppender(true);
            logConfigurator.setFileName(debugLogFile.getAbsolutePath());
            logConfigurator.setFilePattern("%d %-5p (%c:%L) %m%n");
            logConfigurator.setRootLevel(Level.DEBUG);
            // Caps the debug file at 1,048,576 bytes (1 MiB).
            logConfigurator.setMaxFileSize(1024 * 1024);
            // Each event is written straight to the file, so entries logged just before a crash
            // are not held in a buffer.
            logConfigurator.setImmediateFlush(true);
            logConfigurator.configure();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Log.d("LoggerManager", "initLog END");
        return true;
    }

    /**
     * Reverses encodeContent: after Base64 decoding, each byte is lowered by 28 and widened to a
     * char. Byte arithmetic wraps, so ASCII text round-trips. For example, 'A' (65) is stored as
     * 93, and 93 minus 28 gives 65. 'z' (122) is stored as 150, which is held in a byte as -106,
     * and -106 minus 28 wraps back to 122.
     */
    public static String decodeContent(String content) {
        byte[] decode = Base64.decode(content, Base64.DEFAULT);
        char[] chars = new char[decode.length];
        for (int i = 0; i < decode.length; i++) {
            decode[i] -= 28;
            chars[i] = (char) decode[i];
        }
        return String.valueOf(chars);
    }

    /**
     * Each char is raised by 28 and kept as its low eight bits before Base64 encoding;
     * decodeContent restores text whose characters are ASCII.
     */
    public static String encodeContent(String content) {
        char[] chars = content.toCharArray();
        byte[] bs = new byte[chars.length];
        for (int i = 0; i < bs.length; i++) {
            chars[i] = (char) (chars[i] + 28);
            bs[i] = (byte) (chars[i]);
        }
        // The character class strips whitespace and '*', so the line breaks added by the DEFAULT
        // flag disappear and the result is one Base64 line ending in a single newline.
        return Base64.encodeToString(bs, Base64.DEFAULT).replaceAll("[\\s*\t\n\r]", "") + '\n';
    }

    public static void uploadPendingCrashLogs(Context context) {
        getRetentionCutoff();
        String logDirPath = getLogDirPath(context);
        // An empty path means there is no base directory, so there is nothing to scan.
        if (logDirPath.length() == 0) return;
        File dirFile = new File(logDirPath);
        if (!dirFile.exists())
            return;

        File[] files = dirFile.listFiles();
        if (files == null)
            return;

        List<File> sentFiles = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            try {
                String fileName = files[i].getName();
                if (fileName.equalsIgnoreCase("deviceInfo_v3.txt")) {
                    continue;
                }
                Date date = null;
                try {
                    // parse reads only the leading fourteen-digit stamp and ignores the rest of
                    // the name, so a stamped "_crash.txt" name parses, while a name without a
                    // leading stamp throws and is skipped.
                    date = timestampFormat.parse(fileName);
                } catch (ParseException e) {
                    e.printStackTrace();
                    continue;
                }
                // Only crash files go further; debug logs and files renamed with ".sended" fail
                // this check.
                if (!fileName.endsWith("_crash.txt")) continue;
                if (date == null) continue;

                Log.d("test log info ", "getCrashLogFileData: " + files[i].getName());
                InputStreamReader read = new InputStreamReader(new FileInputStream(files[i]));
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = "";
                String fileData = "";
                try {
                    // Lines are joined with a newline before each one, so the text handed to
                    // decodeContent starts with a newline; the file is expected to hold
                    // encodeContent output.
                    while ((lineTxt = bufferedReader.readLine()) != null)
                        fileData = fileData + "\n" + lineTxt;

                    fileData = LogManager.decodeContent(fileData);
                } finally {
                    // Closing the reader also closes the FileInputStream, including when reading
                    // or decoding throws.
                    read.close();
                }
                // The comparison key drops lines mentioning crashTime= or the ABI lists and joins
                // the rest without separators; only the key is compared, while the full decoded
                // text is what gets uploaded.
                StringBuilder appendFileData = new StringBuilder();
                String[] lineStr = fileData.split("\n");
                for (String str : lineStr) {
                    if (str.contains("crashTime=")) continue;

                    if (str.contains("SUPPORTED_64_BIT_ABIS")) continue;
                    // Separate checks are needed because "SUPPORTED_64_BIT_ABIS" and
                    // "SUPPORTED_32_BIT_ABIS" do not contain "SUPPORTED_ABIS".
                    if (str.contains("SUPPORTED_ABIS")) continue;
                    if (str.contains("SUPPORTED_32_BIT_ABIS")) continue;
                    appendFileData.append(str);
                }
                String appendFileStr = appendFileData.toString();
                String last = MirrorApplication.getInstance().getLastCrash();
                // Both sides must be non-empty, so an empty key is never treated as a duplicate. A
                // skipped duplicate is not added to sentFiles, so it stays in the folder and is
                // checked again on the next run.
                if (!TextUtils.isEmpty(last) && !TextUtils.isEmpty(appendFileStr) && last.equals(appendFileStr)) {
                    // 与上次上报的崩溃内容相同，不再上报
                    continue;
                }
                MirrorApplication.getInstance().setLastCrash(appendFileStr);
                CrashReporter.getInstance().uploadCrashLog(fileData);
                sentFiles.add(files[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Holds only files whose upload call returned without throwing.
        for (File crashFile : sentFiles) {
            try {
                // If the copy throws, the catch also skips the delete, so the crash file stays
                // where it is for a later run.
                FileUtils.copyFile(crashFile, new File(resolveBaseDir(context) + File.separator + "crashBackUp" + File.separator + crashFile.getName()));
                // 删除失败时改名，使其不再被当作待上报的崩溃日志
                if (!crashFile.delete() && crashFile.exists()) {
                    crashFile.renameTo(new File(crashFile.getAbsolutePath() + ".sended"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
