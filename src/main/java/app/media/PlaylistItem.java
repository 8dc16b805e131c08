/*
 * Holds one playlist entry. The string setters turn null into "", so the getters for those fields
 * never return null. The entry's kind is a small integer tested by the isKind methods. getFullPath
 * and getFullUrl prefix relative values with the URI of the application's client manager.
 */
package app.media;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

public class PlaylistItem
{
  private int size = 0;
  /**
   * -1 until setKind is called, so none of the kind tests match a fresh item.
   */
  private int kind = -1;
  private String remotePath = "";
  private String name = "";
  private String cover = "";
  private String displayName = "";
  private String url = "";
  /**
   * Stored and returned by reference; setIndexes does not copy the array.
   */
  private int[] indexes;
  private boolean selected = false;
  private String extra = null;
  
  public String getDisplayName()
  {
    return displayName;
  }
  
  /**
   * A url starting with "http" in any letter case is returned as is; anything else gets the client
   * manager's URI in front.
   */
  public String getFullUrl()
  {
    return url.toLowerCase().startsWith("http") ? url : MirrorApplication.getInstance().clientManager.getUri() + url;
  }
  
  public String getCover()
  {
    return cover;
  }
  
  public int getSize()
  {
    return size;
  }
  
  public String getExtra()
  {
    return extra;
  }
  
  public boolean isSelected()
  {
    return selected;
  }
  
  public int[] getIndexes()
  {
    return indexes;
  }
  
  public String getName()
  {
    return name;
  }
  
  public int getKind()
  {
    return kind;
  }
  
  public String getFullPath()
  {
    return (MirrorApplication.getInstance().clientManager == null) || (MirrorApplication.getInstance().clientManager.getUri() == null) ? remotePath : MirrorApplication.getInstance().clientManager.getUri() + remotePath;
  }
  
  public boolean isKindFour()
  {
    return kind == 4;
  }
  
  public boolean isKindThree()
  {
    return kind == 3;
  }
  
  public boolean isKindOneOrFour()
  {
    return (kind == 1) || (isKindFour());
  }
  
  public boolean isKindTwo()
  {
    return kind == 2;
  }
  
  /**
   * True for kind 3 or 4, or when the full path ends with "m3u8" in any letter case.
   */
  public boolean isStreamable()
  {
    return (isKindThree()) || (isKindFour()) || (getFullPath().toLowerCase().endsWith("m3u8"));
  }
  
  public boolean isKindZeroOrThree()
  {
    return (kind == 0) || (isKindThree());
  }
  
  public void setDisplayName(String name)
  {
    displayName = (name == null ? "" : name);
  }
  
  public void setUrl(String url)
  {
    this.url = (url == null ? "" : url);
  }
  
  public void setCover(String cover)
  {
    this.cover = (cover == null ? "" : cover);
  }
  
  public void setSize(int size)
  {
    this.size = size;
  }
  
  public void setExtra(String tmp)
  {
    extra = tmp;
  }
  
  public void setIndexes(int[] indexes)
  {
    this.indexes = indexes;
  }
  
  public void setName(String name)
  {
    this.name = (name == null ? "" : name);
  }
  
  public void setKind(int kind)
  {
    this.kind = kind;
  }
  
  public void setPath(String path)
  {
    remotePath = (path == null ? "" : path);
  }
}
