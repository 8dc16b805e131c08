/*
 * One music entry read from JSON: the path under the key "file", plus whatever LocalizedText
 * carries. FileUtils is asked whether that path exists and what its file name is.
 */
package app.album.http;

import com.google.gson.annotations.SerializedName;
import app.util.FileUtils;

public class MusicFile extends LocalizedText {
    @SerializedName("file")
    public String filePath;

    public boolean isPresent() {
        return FileUtils.exists(filePath);
    }

    public String getFileName() {
        return FileUtils.getFileName(filePath);
    }
}
