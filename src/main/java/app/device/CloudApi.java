package app.device;

/**
 * One cloud drive's folder lookup and listing, as CloudItemManager drives them. Both report once
 * to the callback: the "1001 TVs" folder as a one-item list, or every media item of the folder
 * after all pages are read.
 */
public interface CloudApi {
    void find1001TVsFolder(String cloudKey, String accessToken, String nextLink, FileListCallback listener);

    void listAllFiles(String cloudKey, String folderId, String accessToken, String nextLink, FileListCallback listener);
}
