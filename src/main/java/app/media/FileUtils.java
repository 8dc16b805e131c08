/*
 * File-system helpers that return booleans instead of throwing. writeStreamToFile uses
 * deleteRecursively and ensureDirectory to clear the target and prepare its parent before copying.
 * writeText appends or overwrites text and is what Logger2 uses for its log file.
 */
package app.media;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils
{
  /**
   * Empties a directory but keeps the directory itself. If the path is a plain file, that file is
   * deleted and a directory is created in its place. Returns false only for null or missing paths;
   * deletion results are not checked.
   */
  public static boolean clearDirectory(String directoryPath)
  {
    if (directoryPath == null) {
      return false;
    }
    File directoryFile = new File(directoryPath);
    if (!directoryFile.exists()) {
      return false;
    }
    if (directoryFile.isDirectory())
    {
      File[] fileArray = directoryFile.listFiles();
      for (int i = 0; i < fileArray.length; i++) {
        if (fileArray[i].isDirectory()) {
          deleteRecursively(fileArray[i].getAbsolutePath());
        } else {
          fileArray[i].delete();
        }
      }
    }
    else
    {
      directoryFile.delete();
      directoryFile.mkdir();
    }
    return true;
  }
  
  /**
   * Returns true when the path already exists or after mkdirs is called, and false only for null.
   */
  public static boolean ensureDirectory(String directoryPath)
  {
    if (directoryPath == null) {
      return false;
    }
    File directoryFile = new File(directoryPath);
    if (directoryFile.exists()) {
      return true;
    }
    directoryFile.mkdirs();
    return true;
  }
  
  /**
   * Deletes depth-first, children before their directory, because File.delete does not remove a
   * directory that still has entries.
   */
  public static boolean deleteRecursively(String filePath)
  {
    if (filePath == null) {
      return false;
    }
    File tmpFile = new File(filePath);
    if (!tmpFile.exists()) {
      return false;
    }
    if (tmpFile.isDirectory())
    {
      File[] fileArray = tmpFile.listFiles();
      for (int i = 0; i < fileArray.length; i++) {
        if (fileArray[i].isDirectory()) {
          deleteRecursively(fileArray[i].getAbsolutePath());
        } else {
          fileArray[i].delete();
        }
      }
    }
    tmpFile.delete();
    return true;
  }
  
  /**
   * Copies the stream to savePath, replacing any existing file or directory there. The parent is
   * everything before the last "/": "/sdcard/a/b.mp4" gives "/sdcard/a". A path with no "/" throws
   * inside the try and yields false. The input stream is never closed here, so the caller keeps
   * ownership of it.
   */
  public static boolean writeStreamToFile(String savePath, InputStream dataStream)
  {
    boolean isWriteOk = false;
    if ((savePath == null) || (savePath.length() < 1)) {
      return false;
    }
    FileOutputStream writeStream = null;
    try
    {
      File saveFile = new File(savePath);
      if (saveFile.exists()) {
        deleteRecursively(savePath);
      }
      String targetDirectory = savePath.substring(0, savePath.lastIndexOf("/"));
      if (!ensureDirectory(targetDirectory)) {
        return isWriteOk;
      }
      // Fails if something is created at the path between the delete above and this call.
      boolean isCreateSuccess = saveFile.createNewFile();
      if (!isCreateSuccess) {
        return isWriteOk;
      }
      writeStream = new FileOutputStream(saveFile);
      
      byte[] buffer = new byte[1024];
      int cnt = 0;
      while (-1 != (cnt = dataStream.read(buffer))) {
        writeStream.write(buffer, 0, cnt);
      }
      writeStream.flush();
      isWriteOk = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (writeStream != null) {
        try
        {
          writeStream.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    return isWriteOk;
  }
  
  /**
   * Null or empty path or data returns false. Parent directories are not created, so a missing one
   * causes an IOException and the method returns false. append chooses between adding to the end
   * and overwriting.
   */
  public static boolean writeText(String filePath, String data, boolean append)
  {
    if ((filePath == null) || (data == null) || (filePath.length() < 1) || (data.length() < 1)) {
      return false;
    }
    try
    {
      File fout = new File(filePath);
      if (!fout.exists()) {
        if (!fout.createNewFile()) {
          return false;
        }
      }
      BufferedWriter writer = new BufferedWriter(new FileWriter(fout, append));
      try
      {
        writer.write(data);
        writer.flush();
      }
      finally
      {
        writer.close();
      }
      return true;
    }
    catch (IOException e) {}
    return false;
  }
}
