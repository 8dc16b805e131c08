package app.album.http;

import annotations.JsonName;
import app.util.FileUtils;

/**
 * filePath serialises under the JSON key "file"; isPresent checks the file system on every call.
 */
public class MusicFile extends LocalizedText {
    @JsonName("file")
    public String filePath;

    public boolean isPresent() {
        return FileUtils.exists(filePath);
    }

    public String getFileName() {
        return FileUtils.getFileName(filePath);
    }
}
