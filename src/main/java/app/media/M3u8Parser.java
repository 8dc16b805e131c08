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
   * Fetches the playlist and returns its entries, or null after five failed attempts with the
   * reason in lastError. The 2000 ms pauses between attempts block the calling thread.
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
	      okhttp3.Response response = http.HttpClientFactory.create("Android").newCall(new okhttp3.Request.Builder().url(m3u8Url).build()).execute();
	      try {
	        if (response.isSuccessful()) {
	          List<PlaylistItem> items = parse(response.body().string(), m3u8Url);
	          if (!items.isEmpty()) { lastError = null; return items; }
	          lastError = "empty playlist";
	        } else {
	          lastError = "HTTP " + response.code();
	        }
	      } finally {
	        response.close();
	      }
	} catch (Exception e2) {
		lastError = e2.toString();
		logger.error("HttpResponse connect refused!");
		e2.printStackTrace();
	}
	if (i > 1)
	    {
	    	try
	    	{
	    		logger.error("HttpResponse getResponse thread sleep 1000 start!");
	    		// An interrupt ends the attempts and is kept set for the caller.
	    		Thread.sleep(2 * 1000);
	    	}
	    	catch (InterruptedException e1)
	    	{
	    		e1.printStackTrace();
	    		Thread.currentThread().interrupt();
	    		lastError = e1.toString();
	    		return null;
	    	}
	    }
	i --;
	}while(i >= 1);
    return null;
  }

  /**
   * Extended M3U: each "#EXTINF:seconds,title" line names the entry on the next line; entries are
   * resolved against the playlist's own URL, and their kind follows the file name's MIME type
   * (video when unknown).
   */
  private static List<PlaylistItem> parse(String text, String m3u8Url) throws java.net.MalformedURLException {
    List<PlaylistItem> items = new java.util.ArrayList<>();
    java.net.URL base = new java.net.URL(m3u8Url);
    String title = null;
    int duration = 0;
    for (String line : text.split("\r?\n")) {
      line = line.trim();
      if (line.startsWith("#EXTINF:")) {
        int comma = line.indexOf(',');
        String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
        try {
          duration = (int) (Float.parseFloat(seconds.trim()) * 1000);
        } catch (NumberFormatException e) {
          duration = 0;
        }
        title = comma < 0 ? null : line.substring(comma + 1).trim();
      } else if (!line.isEmpty() && !line.startsWith("#")) {
        PlaylistItem item = new PlaylistItem();
        String url = new java.net.URL(base, line).toString();
        item.setPath(url);
        item.setName(title == null || title.isEmpty() ? url.substring(url.lastIndexOf('/') + 1) : title);
        item.setSize(Math.max(duration, 0));
        String mime = java.net.URLConnection.guessContentTypeFromName(url);
        int kind = mime == null ? -1 : MediaUtils.mediaTypeOf(mime);
        item.setKind(kind < 0 ? 0 : kind);
        items.add(item);
        title = null;
        duration = 0;
      }
    }
    return items;
  }
}
