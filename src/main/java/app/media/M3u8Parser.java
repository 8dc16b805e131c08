package app.media;

import java.util.List;

public final class M3u8Parser
{
  private static String lastError = null;
  private static final Logger2 logger = LoggerProvider.getLogger();
  
  public static String getLastError() {
    return lastError;
  }
  
  /**
   * Always returns null after five attempts, and lastError stays null. Four 2000 ms pauses block
   * the calling thread for about eight seconds.
   */
  public static List<PlaylistItem> parseFromUrl(String m3u8Url)
  {
    logger.debug("M3U8Parser.parseFromUrl " + m3u8Url);
    lastError = null;
    
    // up to five attempts, pausing between them but not after the last
    int i = 5;
    do
    {
    logger.error("HttpResonse get called !!!");
    try {
	      http.HttpClientFactory.create("Android");
	      // always ends in a NullPointerException, handled below
	      throw null;
	} catch (Exception e2) {
		logger.error("HttpResponse connect refused!");
		e2.printStackTrace();
	}
	if (i > 1)
	    {
	    	try
	    	{
	    		logger.error("HttpResponse getResponse thread sleep 1000 start!");
	    		// An interrupt is only printed, and the loop goes on.
	    		Thread.sleep(2 * 1000);
	    	}
	    	catch (InterruptedException e1)
	    	{
	    		e1.printStackTrace();
	    	}
	    }
	i --;
	}while(i >= 1);
    return null;
  }
}
