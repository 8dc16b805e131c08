package com.obtazo.swiftlink.mirror.tv.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;
import com.obtazo.swiftlink.mirror.analytics.model.FeaturesResultBody;
import com.obtazo.swiftlink.mirror.analytics.model.FeaturesResultBody.FeatureResultItemBody;
import com.obtazo.swiftlink.mirror.tv.util.AppUtil;
import com.obtazo.swiftlink.mirror.tv.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerManager {
	private static final String logFolderName = "log";
	private static final String logFileName = "_debug.txt";
	private static final String crashLogFileName = "_crash.txt";
	private static final String tempLogFileName = "_temp.txt";
	private static final String deviceFileName = "deviceInfo_v1.txt";
	private static final String crashBackUpFolderName = "crashBackUp";
	private static Logger logger;
	/**
	 * Used by GetLogContent when the caller passes 0 lines.
	 */
	static final int defaultLogContentLines = 1000;
	/**
	 * Every log, crash and temp file name starts with this 14-digit timestamp, which
	 * sendCrashLogFileData parses back to pick out crash files. It is a shared static
	 * SimpleDateFormat, so all callers use one instance.
	 */
	private static SimpleDateFormat logfileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
	private static int SDCARD_LOG_FILE_SAVE_DAYS = 3;

	/**
	 * Prefers external cache storage and falls back to the internal cache directory when the
	 * external one is unavailable.
	 */
	private static File GetCacheFolder(Context context) {
		File logPath = context.getExternalCacheDir();
		if (logPath == null) {
			logPath = context.getCacheDir();
		}
		return logPath;
	}

	/**
	 * Returns an empty string when no cache folder exists, and callers test for that length before
	 * listing files.
	 */
	private static String GetLogFolder(Context context) {
		File file = GetCacheFolder(context);
		if (file == null)
			return "";
		return file + File.separator + logFolderName
				+ File.separator;
	}

	/**
	 * The name holds the current second, so each successful logger setup starts a new debug file
	 * rather than appending to an older one.
	 */
	private static String getLogPath(Context context) {
		Date date = new Date(System.currentTimeMillis());
		String date_str = logfileNameFormat.format(date);
		String logPath = GetLogFolder(context) + date_str + logFileName;
		return logPath;

	}

	public static String getCrashLogPath(Context context) {
		Date date = new Date(System.currentTimeMillis());
		String date_str = logfileNameFormat.format(date);
		String logPath = GetLogFolder(context) + date_str + crashLogFileName;
		return logPath;

	}

	public static String getTempLogPath(Context context) {
		Date date = new Date(System.currentTimeMillis());
		String date_str = logfileNameFormat.format(date);
		String logPath = GetLogFolder(context) + date_str + tempLogFileName;
		return logPath;
	}

	/**
	 * The static logger only records that setup succeeded; each call still returns the logger for
	 * the requesting class. If initLog fails, this returns null and setup is retried on the next
	 * call, since logger stays null.
	 */
	public static Logger getLoggerInstance(Class thisClass, Context context) {
		if (logger== null) {
			if (initLog(context)) {
				logger = Logger.getLogger(thisClass);
			}
		}
		return logger == null ? null : Logger.getLogger(thisClass);
	}


	/**
	 * Uses mkdir, not mkdirs, so the cache folder must exist before the log and crashBackUp
	 * folders are created inside it.
	 */
	private static boolean initLog(Context context) {
		EncryptLogConfigurator logConfigurator = new EncryptLogConfigurator();
		File file = GetCacheFolder(context);
		if (file == null)
			return false;
		String cachePath = file.getAbsolutePath();
		if (!file.exists()) {
			file.mkdir();
		}
		String logPathName = cachePath + File.separator + logFolderName + File.separator;
		file = new File(logPathName);
		if (!file.exists()) {
			file.mkdir();
		}
		String crashLogPath = cachePath + File.separator + crashBackUpFolderName + File.separator;
		file = new File(crashLogPath);
		if (!file.exists()) {
			file.mkdir();
		}

		// The debug file is created up front; a failure here is only printed, and the appender is
		// still pointed at the path.
		String logPath = getLogPath(context);
		file = new File(logPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			logConfigurator.setUseFileAppender(true);
			logConfigurator.setFileName(file.getAbsolutePath());
			logConfigurator.setFilePattern("%d %-5p (%c:%L) %m%n");
			logConfigurator.setRootLevel(Level.DEBUG);
			// 2 * 1024 * 1024 is 2097152 bytes per log file.
			logConfigurator.setMaxFileSize(2 * 1024 * 1024);
			logConfigurator.setImmediateFlush(true);
			logConfigurator.configure();
			// Runs only after configure succeeds. Any exception from configuration or this write
			// is swallowed, and the method returns false.
			WriteDeviceInfo(context);
			return true;

		} catch (Exception e) {

		}
		return false;

	}
	public static String getExceptionMessage(Exception e) {
		// Builds a text of the exception's stack trace
		StackTraceElement[] stackArray = e.getStackTrace();
		String error = "";
		for (int i = 0; i < stackArray.length; i++) {
			StackTraceElement element = stackArray[i];
			error = error + (element.getClassName()+ "." + element.getMethodName() + "  " + element.getLineNumber() + "line\r\n");
		}
		return  error;
	}
	/**
	 * Only files ending in "_crash.txt" are copied into crashBackUp and then deleted; debug, temp
	 * and device-info files stay. One exception stops the loop for all remaining files.
	 */
	public static void ClearCacheFile(Context context) {
		String folderName = GetLogFolder(context);
		if (folderName.length() == 0)
			return;
		File parent = new File(folderName);
		if (!parent.exists()) {
			return;
		}

		File[] files = parent.listFiles();
		if (files == null)
			return;
		try{
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				if (fileName.equalsIgnoreCase(deviceFileName)) {
					continue;
				}
				// Running this after sendCrashLogFileData keeps the same crash file from being
				// reported again on the next call.
				if (fileName.endsWith(crashLogFileName)) {
					Log.e("backUpCrash", "ClearCacheFile: ");
					File backUpFile = new File(GetCacheFolder(context) + File.separator + crashBackUpFolderName + File.separator + files[i].getName());
					FileUtil.copyFile(files[i], backUpFile);
					files[i].delete();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	public static void sendCrashLogFileData(Context context) {
		// Its returned date is not used here.
		getDateBefore();
		String folderName = GetLogFolder(context);
		if (folderName.length() == 0)
			return;
		File parent = new File(folderName);
		if (!parent.exists()) {
			return;
		}
		File[] files = parent.listFiles();
		if (files == null)
			return;
		try{
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				if (fileName.equalsIgnoreCase(deviceFileName)) {
					continue;
				}
				Date data = null;
				try {
					// SimpleDateFormat.parse(String) reads only a leading timestamp and ignores
					// the rest, so a name such as fourteen digits plus "_crash.txt" parses. Names
					// without that prefix throw and are skipped.
					data = logfileNameFormat.parse(fileName);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}
				if (fileName.endsWith(crashLogFileName) && data != null) {
					Log.d("test log info ", "getCrashLogFileData: " + files[i].getName());
					InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(files[i]));
					BufferedReader reader = new BufferedReader(inputStreamReader);
					String line;
					String results = "";
					try {
						while ((line = reader.readLine()) != null) {
							// Lines are joined with a leading newline, so the text handed to
							// logDecrypt starts with "\n".
							results += "\n" + line;
						}
						results = logDecrypt(results);
					} catch (Exception e) {
						e.printStackTrace();
						// A file that cannot be read or decoded is skipped, but the finally block
						// still closes the reader.
						continue;
					} finally {
						inputStreamReader.close();
					}
					// Crash text is routed three ways: this specific NoSuchMethodError becomes a
					// "pc_sound_decode" feature result, text starting with "Sync_mode_crash"
					// becomes a "sync_mode_decode" result with that marker removed, and anything
					// else goes to ErrorReporter.
					if (results.contains("java.lang.NoSuchMethodError: No virtual method setCallback(Landroid/media/MediaCodec$Callback;Landroid/os/Handler;)")) {
						FeatureResultItemBody itemBody = new FeatureResultItemBody("pc_sound_decode", "crashed", results);
						FeaturesResultBody body = new FeaturesResultBody(new FeatureResultItemBody[]{itemBody});
						NeroAnalyticsManager.getInstance().submitFeaturesResult(body);
					}else {
						if (results.startsWith("Sync_mode_crash")){
							FeatureResultItemBody itemBody = new FeatureResultItemBody("sync_mode_decode", "crashed", results.replace("Sync_mode_crash",""));
							FeaturesResultBody body = new FeaturesResultBody(new FeatureResultItemBody[]{itemBody});
							NeroAnalyticsManager.getInstance().submitFeaturesResult(body);
						}else {
							ErrorReporter.getInstance().sendCrashToServer(results);
						}
					}
				}
			}
			ClearCacheFile(context);
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Subtracts SDCARD_LOG_FILE_SAVE_DAYS from today's day of month; Calendar rolls this back into
	 * the previous month when needed, so 2 minus 3 gives the last day of the prior month.
	 */
	private static Date getDateBefore() {
		Date d = new Date();
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		int day=now.get(Calendar.DATE);

		now.set(Calendar.DATE, day-SDCARD_LOG_FILE_SAVE_DAYS);
		return now.getTime();
	}

	/**
	 * Each file is wrapped in header and footer markers, and every log line is followed by a blank
	 * line.
	 */
	public static String GetLogContent(int lines, Context context) {
		File[] files;
		StringBuilder sb = new StringBuilder();
		if (lines == 0) {
			lines = defaultLogContentLines;
		}
		files = GetLogFiles(context);
		if (files == null) {
			return sb.toString();
		}
		// The line limit applies to all files together
		boolean error = false;
		int lineCount = 0;
		for (int k = 0; k < files.length; k++) {
			File file = files[k];
			sb.append("\n Log File:" + file.getAbsolutePath());
			sb.append("\r\n---------------------------------------------->\n\n");

			if (file.canRead()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					try {
						String line = null;
						while (null != (line = br.readLine())) {
							sb.append(line);
							sb.append("\n");
							sb.append("\n");
							lineCount++;
							// The check runs after the increment, so lines + 1 lines are shown
							// before stopping; with lines = 3, the fourth line is appended and
							// then "more" is added.
							if (lineCount > lines) {
								error = true;
								sb.append("\nmore .....\n");
								break;
							}
						}
					} finally {
						br.close();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			sb.append("<----------------------------------------------\n");
			// Once the limit is hit, the current file's footer is still written, then a second
			// "more" marker ends the output without reading later files.
			if (error) {
				sb.append("\n more .....\n");
				break;
			}
		}

		return sb.toString();
	}

	/**
	 * Returns null when the folder is missing. Files come back in whatever order listFiles gives,
	 * and the list includes the device-info file.
	 */
	public static File[] GetLogFiles(Context context) {
		String fileName = GetLogFolder(context);
		File parent = new File(fileName);
		if (!parent.exists()) {
			return null;
		}

		File[] files = parent.listFiles();
		return files;
	}

	/**
	 * The file is written only once, so its existence means the report is already there; a later
	 * app version does not refresh it.
	 */
	static void WriteDeviceInfo(Context context) {
		String fileName = GetLogFolder(context) + deviceFileName;
		File file = new File(fileName);
		if (file.exists()) {
			return;
		}
		String info = GetDeviceInfo(context);
		info+=(getMediaCodecInfo());
		info = logEncrypt(info);
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.write(info.getBytes());
			} finally {
				raf.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	static String GetDeviceInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		PackageInfo info = AppUtil.getPackageInfo(context);

		if (info != null) {

			sb.append("Version : " + info.versionName);
			sb.append("\nPackageName : " + info.packageName);

		}
		sb.append("\nMODEL : " + Build.MODEL);
		sb.append("\nAndroidVersion : " + Build.VERSION.RELEASE);
		sb.append("\nBOARD : " + Build.BOARD);
		sb.append("\nBrand : " + Build.BRAND);
		sb.append("\nDevice : " + Build.DEVICE);
		sb.append("\nDisplay : " + Build.DISPLAY);
		sb.append("\nFingerPrint : " + Build.FINGERPRINT);
		sb.append("\nID : " + Build.ID);
		sb.append("\nProduct : " + Build.PRODUCT);
		sb.append("\nTags : " + Build.TAGS);
		sb.append("\nTime : " + Build.TIME);
		sb.append("\nType : " + Build.TYPE);
		sb.append("\nUser : " + Build.USER);
		sb.append("\n \n \n ");
		return sb.toString();
	}

	static String getMediaCodecInfo(){
		// MediaCodecInfo capability queries below API 21 are not attempted; a fixed placeholder is
		// returned instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			return "NO Codec info";
		}
		try {
			StringBuilder sb = new StringBuilder();
			MediaCodecInfo codecInfo;
			MediaCodecInfo.CodecCapabilities capabilities;
			MediaCodecInfo.VideoCapabilities videoCapabilities;

			int count = MediaCodecList.getCodecCount();
			for (int i = 0; i < count; ++i) {
				codecInfo = MediaCodecList.getCodecInfoAt(i);
				sb.append("\n[getMediaCodecInfo]=================================== "+ codecInfo.getName() +" ===================================");
				boolean isEncoder = codecInfo.isEncoder();
				sb.append("\nisEncoder = " + isEncoder);
				// Only encoders get per-type detail; decoders list just their name and the
				// isEncoder flag.
				if (isEncoder) {
					String [] types = codecInfo.getSupportedTypes();
					for (String type : types) {
						sb.append("\ncodecInfo.getSupportedTypes = "+ type);
						capabilities = codecInfo.getCapabilitiesForType(type);
						sb.append("\ndefault format = "+ capabilities.getDefaultFormat().toString());
						sb.append("\nvideo capabilities :");
						if ((videoCapabilities = capabilities.getVideoCapabilities()) != null) {
							try {
								sb.append("\nBitrateRange = " + videoCapabilities.getBitrateRange());
								sb.append("\nSupportedHeights = " + videoCapabilities.getSupportedHeights());
								sb.append("\nSupportedWidths = " + videoCapabilities.getSupportedWidths());
								sb.append("\nHeightAlignment = " + videoCapabilities.getHeightAlignment());
								sb.append("\nWidthAlignment = " + videoCapabilities.getWidthAlignment());
							}catch (Exception e){
								sb.append(e.toString());
							}
						}
					}
				}
				sb.append("\n===================================================================================================");
			}
			sb.append("\n \n \n ");
			return sb.toString();
		}catch (Exception e){
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * Adds 0x1C to each character, keeps the low byte, then base64-encodes. For example, 'A'
	 * (0x41) becomes byte 0x5D.
	 */
	public static String logEncrypt(String unencrypted) {
		char[] characters = unencrypted.toCharArray();
		byte[] bytes = new byte[characters.length];
		for (int i = 0; i < bytes.length; i++) {
			characters[i] += 0x1C;
			bytes[i] = (byte) characters[i];
		}
		// Whitespace and line breaks from base64 wrapping are removed, so the output is one line
		// ending in a single newline.
		return Base64.encodeToString(bytes, Base64.DEFAULT).replaceAll("[\\s*\t\n\r]", "")+"\n";
	}

	/**
	 * Reverses logEncrypt by base64-decoding and then subtracting 0x1C from each byte, so 0x5D
	 * returns to 'A'.
	 */
	public static String logDecrypt(String encrypted){
		byte[] bytes = Base64.decode(encrypted,Base64.DEFAULT);
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] -= 0x1C;
			chars[i] = (char) bytes[i];
		}
		return String.valueOf(chars);
	}
}
