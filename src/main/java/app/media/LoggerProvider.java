/*
 * Lazily creates one shared Logger2 and resets its tag on every call.
 */
package app.media;

public class LoggerProvider
{
  private static Logger2 logger = null;
  
  public static Logger2 getLogger()
  {
    if (logger == null) {
      logger = new Logger2();
    }
    logger.setTag("MediaHomeReceiver");
    return logger;
  }
}
