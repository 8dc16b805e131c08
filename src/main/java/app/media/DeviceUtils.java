/*
 * Static device helpers: pixel conversion, screen size, TV detection, music-stream volume and
 * mute, SHA-1 of a file and MD5 of a string as lowercase hex, and bitmap decoding that downsamples
 * further each time memory runs out. getDownloadSpeed is the only method with state: three static
 * fields carry the previous sample from one call to the next. The first call compares against
 * zeros, so only from the second call on does the result cover the time between two calls.
 */
package app.media;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class DeviceUtils
{
  /**
   * Each call to getDownloadSpeed overwrites all three fields, so they always hold the most recent
   * sample and speed.
   */
  private static long lastRxBytes = 0L;
  private static long lastSampleTime = 0L;
  private static float lastSpeed = 0.0F;
  
  /**
   * Formats each byte as two lowercase hex digits, so a 20-byte SHA-1 digest becomes 40
   * characters; a byte of -1 prints as "ff".
   */
  private static String toHex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    byte[] data = bytes;int i = bytes.length;
    for (int j = 0; j < i; j++)
    {
      byte b = data[j];
      sb.append(String.format("%02x", new Object[] { Byte.valueOf(b) }));
    }
    return sb.toString();
  }
  
  /**
   * Adding 0.5 before the int cast rounds to the nearest pixel: density 1.5 and 5 dp give 7.5 +
   * 0.5 = 8.0, so the result is 8.
   */
  public static int dpToPx(Context ctx, float dp)
  {
    float scale = ctx.getResources().getDisplayMetrics().density;
    return (int)(scale * dp + 0.5F);
  }
  
  public static int getVolumePercent(Context ctx)
  {
    AudioManager manager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
    // Integer division floors, so 7 of 15 gives 46.
    return manager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }
  
  /**
   * Returns null for a null or missing file and for any exception while hashing. The file is read
   * in 8192-byte chunks, so its size does not set the memory used.
   */
  public static String computeSha1(File inputFile)
  {
    FileInputStream reader = null;
    if ((inputFile == null) || (!inputFile.exists())) {
      return null;
    }
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      reader = new FileInputStream(inputFile);
      
      byte[] buffer = new byte[8192];
      int len = 0;
      
      while ((len = reader.read(buffer)) != -1) {
        digest.update(buffer, 0, len);
      }
      return toHex(digest.digest());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      // Closing in finally releases the stream on both the success and failure paths. A failed
      // close is ignored so it cannot replace the result already chosen.
      if (reader != null) {
        try
        {
          reader.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  public static Point getScreenSize(Context ctx)
  {
    WindowManager windowManager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size;
  }
  
  /**
   * inSampleSize is the downsampling factor. After an OutOfMemoryError the method calls itself
   * with scale + 1, so a failure at 1 retries at 2, then 3. Other exceptions are printed and give
   * null.
   */
  public static Bitmap decodeFileScaled(String path, int scale)
  {
    Bitmap tmpBitmap = null;
    try
    {
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = false;
      o.inSampleSize = scale;
      tmpBitmap = BitmapFactory.decodeFile(path, o);
    }
    catch (OutOfMemoryError e)
    {
      tmpBitmap = null;
      // Garbage collection and finalization are requested before the retry, so memory held by the
      // failed attempt can be reclaimed first.
      System.gc();
      System.runFinalization();
      return decodeFileScaled(path, scale + 1);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return tmpBitmap;
  }
  
  /**
   * Works like decodeFileScaled but on a byte array. A null array fails at bytes.length inside the
   * try, so it is caught and the method returns null.
   */
  public static Bitmap decodeBytesScaled(byte[] bytes, int scale)
  {
    Bitmap tmpBitmap = null;
    try
    {
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = false;
      o.inSampleSize = scale;
      tmpBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
    }
    catch (OutOfMemoryError e)
    {
      tmpBitmap = null;
      System.gc();
      System.runFinalization();
      return decodeBytesScaled(bytes, scale + 1);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return tmpBitmap;
  }
  
  /**
   * Returns bytes received per millisecond since the last call: 500000 bytes over 1000 ms gives
   * 500.0. Two calls in the same millisecond leave lastSpeed unchanged and return it again.
   */
  public static float getDownloadSpeed()
  {
    long curNow = System.currentTimeMillis();
    long curRxBytes = TrafficStats.getTotalRxBytes();
    long durationTime = curNow - lastSampleTime;
    long incrBytes = curRxBytes - lastRxBytes;
    if (durationTime > 0L) {
      lastSpeed = (incrBytes * 1.0F / (float)durationTime);
    }
    lastSampleTime = curNow;
    lastRxBytes = curRxBytes;
    return lastSpeed;
  }
  
  public static boolean isTelevision(Context ctx)
  {
    UiModeManager uiModeManager = (UiModeManager)ctx.getSystemService(Context.UI_MODE_SERVICE);
    return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
  }
  
  public static void setVolumePercent(int percent, Context ctx)
  {
    AudioManager manager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
    // The volume floors: with a maximum of 15, 50 percent gives 7.
    manager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent / 100, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    manager.setMode(AudioManager.MODE_INVALID);
  }
  
  public static void muteVolume(Context ctx)
  {
    AudioManager manager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
    manager.setStreamMute(AudioManager.STREAM_MUSIC, true);
  }
  
  public static void unmuteVolume(Context ctx)
  {
    AudioManager manager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
    manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
  }
  
  /**
   * Returns "" when no MD5 digest is available; otherwise 32 hex characters.
   */
  public static String md5(String str)
  {
    StringBuffer buf = null;
    MessageDigest md = null;
    try
    {
      md = MessageDigest.getInstance("MD5");
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
      Log.e("string2MD5: ", e.toString());
      return "";
    }
    // Each char is narrowed to its low byte before hashing
    char[] charArray = str.toCharArray();
    byte[] byteArray = new byte[charArray.length];

    for (int i = 0; i < charArray.length; i++) {
    	byteArray[i] = (byte) charArray[i];
    }
    byte[] md5Bytes = md.digest(byteArray);
    buf = new StringBuffer();
    for (int i = 0; i < md5Bytes.length; i++) {
    	// The mask turns the signed byte into 0 to 255, so -1 becomes 255 and prints "ff". Values
    	// below 16 get a leading zero, so 10 prints "0a".
    	int val = md5Bytes[i] & 0xff;
    	if (val < 16) {
    		buf.append("0");
    	}
    	buf.append(Integer.toHexString(val));
    }
    
    return buf.toString();
  }
}
