/*
 * Logs to logcat and also appends each line, with a timestamp, to a text file in external storage.
 * logLevel and enabled are static, so they apply to every instance. debug and error check enabled,
 * then logLevel; info checks neither. The debug and error paths prefix each message with the
 * thread id and the caller's file and line.
 */
package app.media;

import android.os.Environment;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger2
{
    /**
     * logDebug passes when this is at most Log.DEBUG and logError when it is at most Log.ERROR.
     * Raising it above Log.DEBUG therefore silences debug output only.
     */
    public static int logLevel = Log.VERBOSE;
  	public static boolean enabled = true;
  	private static String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.example.MediaHomeReceiver/";
  	private static String logFileName = "MediaHomeReceiver.log.txt";
  	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  	private String tag = "CommonLog";
  	private boolean writeToFile = true;
  
	/**
	 * Picks the first stack frame that is not native, not in Thread and not in this class,
	 * producing text such as "[12: Player.java:88]". Returns null if no such frame exists.
	 */
	private String buildCallerTag()
  	{
	    StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
	    if (callStack == null) {
	      return null;
	    }
	    for (StackTraceElement caller: callStack) {
	      if ((!caller.isNativeMethod()) && (!caller.getClassName().equals(Thread.class.getName())) && (!caller.getClassName().equals(getClass().getName()))) {
	        return "[" + Thread.currentThread().getId() + ": " + caller.getFileName() + ":" + caller.getLineNumber() + "]";
	      }
	    }
	    return null;
  	}
  
	/**
	 * Synchronized on the class so that lines from different threads do not interleave and the
	 * shared SimpleDateFormat is used by one thread at a time. Each line is the timestamp, tag and
	 * message separated by four spaces and ended with CRLF.
	 */
	private static synchronized void appendToFile(String noteTag, String noteMsg) {
    Date currentTime = new Date();
    String timeStamp = dateFormat.format(currentTime);
    String combinedMsg = timeStamp + "    " + noteTag + "    " + noteMsg + "\r\n";
    FileUtils.writeText(logDirectory + logFileName, combinedMsg, true);
  }
  
  	/**
  	 * Always goes to logcat, regardless of enabled and logLevel.
  	 */
  	public void info(Object logObj)
  	{
		String noteMsg = logObj.toString();
		Log.i(tag, noteMsg);
		if (writeToFile) {
		  appendToFile(tag, noteMsg);
		}
	}
  	
  	public void debug(Object logObj) {
    if (enabled) {
      logDebug(logObj);
    }
  	}
  	
  	public void logDebug(Object logObj) {
	    // The default level, Log.VERBOSE, lets it through.
	    if (logLevel <= Log.DEBUG)
	    {
	      String callerTag = buildCallerTag();
	      // Without a caller tag, the message is logged alone.
	      String allMsg = callerTag == null ? logObj.toString() : callerTag + " - " + logObj;
	      Log.d(tag, allMsg);
	      if (writeToFile) {
	        appendToFile(tag, allMsg);
	      }
	   }
	}
  	
  	public void error(Object logObj) {
	    if (enabled) {
	      logError(logObj);
	    }
  	}
  	
  	public void logError(Object logObj)
  	{
	    if (logLevel <= Log.ERROR)
	    {
	      String callerTag = buildCallerTag();
	      String allMsg = callerTag == null ? logObj.toString() : callerTag + " - " + logObj;
	      Log.e(tag, allMsg);
	      if (writeToFile) {
	        appendToFile(tag, allMsg);
	      }
	   }
	}
  
	public void setTag(String inputTag) {
    tag = inputTag;
  	}
}
