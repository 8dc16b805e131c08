/*
 * Lists folders and image or video files through the Drive v3 REST "files" endpoint and reports
 * them to a FileListCallback. Each request builds a query URL and a bearer-token header, then
 * fetches with HttpRequester.getWithRetry. Transport or HTTP failures are mapped to ErrorCode2 by
 * toCloudError, and a good JSON body is parsed into a FilePage of CloudItemInfo entries.
 * find1001TVsFolder walks the root's folders page by page by calling itself with the next token.
 * listAllFiles loops over listFilesByFolderIdWithoutCallback, whose ListResult carries either a
 * page or an error, until the last page; no state is kept between calls beyond the logger.
 */
package cloud.garritia;

import app.album.http.HttpRequester;
import app.album.http.Reply;
import app.album.http.StatusCode;
import app.cloud2.CloudItemInfo;
import app.device.CloudApi;
import app.device.CloudEndpoint;
import app.device.ErrorCode2;
import app.device.FileListCallback;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveApi implements CloudApi {
    private Logger logger = Logger.getLogger("CloudGoogleDriveApi");

    /**
     * The transport status is checked first, so any status other than Ok gives NetworkError
     * whatever the HTTP code. With status Ok, 401 gives UNAUTHENTICATED and 499 gives CANCELLED,
     * and every other code, 500 included, gives UNKNOWN. Callers reach this only after finding a
     * status other than Ok or a code other than 200.
     */
    private ErrorCode2 toCloudError(StatusCode error, int httpCode) {
        return error != StatusCode.Ok ? ErrorCode2.NetworkError : httpCode != 401 ? httpCode != 499 ? httpCode != 500 ? ErrorCode2.UNKNOWN : ErrorCode2.UNKNOWN : ErrorCode2.CANCELLED : ErrorCode2.UNAUTHENTICATED;
    }

    // Parses a Drive "files" listing of images and videos into CloudItemInfo entries.
    private FilePage parseFiles(String accountId, String json) throws JSONException {
        ArrayList arrayList = new ArrayList();
        JSONObject jsonObject = new JSONObject(json);
        // The token stays "" when "files" is missing or empty, so an empty page ends paging even
        // if the response also held a nextPageToken.
        String nextPageToken = "";
        JSONArray files = jsonObject.optJSONArray("files");
        if (files != null && files.length() > 0) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                // The opt getters return "" or 0 for missing keys, so absent fields never throw.
                // Only malformed JSON or a non-object array entry raises JSONException.
                String id = file.optString("id");
                String name = file.optString("name");
                String mimeType = file.optString("mimeType");
                long size = file.optLong("size");
                JSONArray parents = file.optJSONArray("parents");
                String parentId;
                if (parents == null) {
                    parentId = "";
                } else if (parents.length() > 0) {
                    // Every parent is copied, but only the first is kept. For example, ["p1","p2"]
                    // gives parentId "p1", and a missing or empty array gives "".
                    String[] parentIds = new String[parents.length()];
                    for (int j = 0; j < parents.length(); j++) {
                        parentIds[j] = parents.optString(j);
                    }
                    parentId = parentIds[0];
                } else {
                    parentId = "";
                }
                String modifiedTime = file.optString("modifiedTime");
                String createdTime = file.optString("createdTime");
                long modified = DateUtil.parseUtcTime(modifiedTime);
                long created = DateUtil.parseUtcTime(createdTime);
                String thumbnailLink = file.optString("thumbnailLink");
                JSONObject imageMetadata = file.optJSONObject("imageMediaMetadata");
                int width;
                int height;
                int rotation;
                // Files without image metadata start with width, height and rotation of 0.
                if (imageMetadata != null) {
                    width = imageMetadata.optInt("width");
                    height = imageMetadata.optInt("height");
                    rotation = imageMetadata.optInt("rotation");
                } else {
                    width = 0;
                    height = 0;
                    rotation = 0;
                }
                JSONObject videoMetadata = file.optJSONObject("videoMediaMetadata");
                long duration;
                // Video metadata overwrites the width and height taken from image metadata but
                // leaves rotation as it was. Duration is 0 for files without video metadata.
                if (videoMetadata != null) {
                    duration = videoMetadata.optLong("durationMillis");
                    width = videoMetadata.optInt("width");
                    height = videoMetadata.optInt("height");
                } else {
                    duration = 0L;
                }
                // The second argument prefixes the Drive id with the account, so the same id under
                // two accounts stays distinct. For example, account "acc1" and id "f9" give
                // "acc1_f9".
                arrayList.add(new CloudItemInfo(name, accountId + "_" + id, mimeType, "GoogleDrive", id, parentId, size, modified, created, thumbnailLink, false, width, height, rotation, duration, accountId, "", ""));
            }
            nextPageToken = jsonObject.optString("nextPageToken");
        }
        return new FilePage(arrayList, nextPageToken);
    }

    // Parses a Drive "files" listing of folders.
    private FilePage parseFolders(String json) throws JSONException {
        String nextPageToken;
        ArrayList arrayList = new ArrayList();
        JSONObject jsonObject = new JSONObject(json);
        JSONArray files = jsonObject.optJSONArray("files");
        // The same empty-page rule applies here. Folder entries carry the bare Drive id, with no
        // account prefix.
        if (files == null || files.length() <= 0) {
            nextPageToken = "";
        } else {
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String id = file.optString("id");
                String name = file.optString("name");
                arrayList.add(new CloudItemInfo(name, id, true));
            }
            nextPageToken = jsonObject.optString("nextPageToken");
        }
        return new FilePage(arrayList, nextPageToken);
    }

    // Pages through the folders under root until the "1001 TVs" folder is found.
    @Override
    public void find1001TVsFolder(String accountId, String accessToken, String pageToken, FileListCallback callback) {
        // The query asks only for direct children of root that are not trashed and have the folder
        // MIME type, up to 30 per page. Only the token and id, name and mimeType are returned.
        HttpUrl.Builder builder = HttpUrl.parse("https://www.googleapis.com/drive/v3/files").newBuilder();
        builder.addQueryParameter("pageSize", "30");
        builder.addQueryParameter("q", "'root' in parents and trashed=false and mimeType='application/vnd.google-apps.folder'");
        builder.addQueryParameter("fields", "nextPageToken,files(id,name,mimeType)");
        // The first call passes a null or empty token, which requests the first page.
        if (!(pageToken == null || pageToken.isEmpty())) {
            builder.addQueryParameter("pageToken", pageToken);
        }
        String url = builder.build().toString();
        HashMap headers = new HashMap();
        StringBuilder sb = new StringBuilder();
        sb.append("Bearer ");
        sb.append(accessToken);
        headers.put("Authorization", sb.toString());
        headers.put("Accept", "application/json");
        Reply result = new HttpRequester().getWithRetry(CloudEndpoint.url(url), headers, 2, 10000, 5000);
        // A null reply is reported as FailedOnListFiles with "root" as the folder id. No retry
        // happens here beyond what getWithRetry does.
        if (result == null) {
            if (callback != null) {
                callback.onFailure(accountId, "root", ErrorCode2.FailedOnListFiles, "HttpRawResult is null.");
            }
            return;
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("find1001TVsFolder - ");
        sb2.append(accountId);
        sb2.append(": mError = ");
        StatusCode error = result.status;
        sb2.append(error);
        sb2.append("; httpCode = ");
        sb2.append(result.code);
        logger.info(sb2.toString());
        // A request succeeds only with both status Ok and HTTP 200. Anything else goes to the
        // callback as a mapped error.
        if (error != StatusCode.Ok || result.code != 200) {
            if (callback != null) {
                ErrorCode2 cloudError = toCloudError(error, result.code);
                StringBuilder sb3 = new StringBuilder();
                sb3.append("failed to list files\uff0cHttpCode = ");
                sb3.append(result.code);
                sb3.append("; mError = ");
                sb3.append(result.status);
                callback.onFailure(accountId, "root", cloudError, sb3.toString());
            }
            return;
        }
        try {
            String body = result.message;
            FilePage page = parseFolders(body);
            List<CloudItemInfo> folders = page.getFiles();
            CloudItemInfo folder = null;
            // The first candidate whose name matches, ignoring case, and which reports isFolder is
            // taken. Later matches on the same page are ignored.
            for (CloudItemInfo candidate : folders) {
                if (candidate.getName().equalsIgnoreCase("1001 TVs") && candidate.isFolder()) {
                    folder = candidate;
                    break;
                }
            }
            if (folder != null) {
                ArrayList arrayList = new ArrayList();
                arrayList.add(folder);
                // Success delivers a one-element list under folder id "root" with the final flag
                // set to true.
                callback.onSuccess(accountId, "root", arrayList, true);
                return;
            }
            String nextPageToken = page.getNextPageToken();
            if (!(nextPageToken == null || nextPageToken.isEmpty())) {
                // Each further page adds a stack frame and another blocking request. Only the
                // deepest call reports to the callback.
                find1001TVsFolder(accountId, accessToken, nextPageToken, callback);
                return;
            }
            if (callback != null) {
                callback.onFailure(accountId, "root", ErrorCode2.Failed_NOT_FIND_FOLDER, "Not find [1001 TVs] folder: " + result.code + "\uff1a" + body);
            }
        } catch (Exception e) {
            StringBuilder sb4 = new StringBuilder();
            sb4.append("Exception on find1001TVsFolder, ex = ");
            sb4.append(e.getMessage());
            logger.error(sb4.toString());
            if (callback != null) {
                StringBuilder sb5 = new StringBuilder();
                sb5.append("Not find [1001 TVs] folder(Exception on find1001TVsFolder)\uff1a");
                sb5.append(e.getMessage());
                callback.onFailure(accountId, "root", ErrorCode2.Failed_NOT_FIND_FOLDER, sb5.toString());
            }
        }
    }

    // Collects every page of the folder's media files before reporting them.
    @Override
    public void listAllFiles(String accountId, String folderId, String accessToken, String pageToken, FileListCallback callback) {
        // The accumulator spans all pages. The pageToken parameter is reused as the cursor, so a
        // non-empty starting token begins mid-listing.
        ArrayList arrayList = new ArrayList();
        while (true) {
            // Each iteration blocks on one HTTP request, so the loop runs on the caller's thread
            // until the last page or the first failure.
            ListResult listResult = listFilesByFolderIdWithoutCallback(accountId, folderId, accessToken, pageToken);
            if (listResult.success) {
                List<CloudItemInfo> list = listResult.files;
                // Empty pages add nothing but still advance the cursor.
                if (list != null && list.size() > 0) {
                    arrayList.addAll(listResult.files);
                }
                if (!listResult.isLastPage) {
                    pageToken = listResult.nextPageToken;
                } else {
                    callback.onSuccess(listResult.accountId, listResult.folderId, arrayList, true);
                    return;
                }
            } else {
                // On any failed page, the items gathered from earlier pages are dropped, and the
                // callback receives only the error.
                callback.onFailure(listResult.accountId, listResult.folderId, listResult.error, listResult.message);
                return;
            }
        }
    }

    /**
     * Fetches one page and returns it as a ListResult instead of calling a callback, which lets
     * listAllFiles drive the paging loop. The folderId is placed inside single quotes in the Drive
     * query.
     */
    public ListResult listFilesByFolderIdWithoutCallback(String accountId, String folderId, String accessToken, String pageToken) {
        HttpUrl.Builder builder = HttpUrl.parse("https://www.googleapis.com/drive/v3/files").newBuilder();
        // Pages hold up to 10 items. The query keeps non-trashed direct children of folderId whose
        // MIME type contains "image/" or "video/".
        builder.addQueryParameter("pageSize", "10");
        StringBuilder sb = new StringBuilder();
        sb.append("'");
        sb.append(folderId);
        sb.append("' in parents and trashed=false and (mimeType contains 'image/' or mimeType contains 'video/')");
        builder.addQueryParameter("q", sb.toString());
        // The requested fields are exactly those that parseFiles reads, including both metadata
        // objects.
        builder.addQueryParameter("fields", "nextPageToken,files(id,name,mimeType,size,parents,modifiedTime,createdTime,thumbnailLink,imageMediaMetadata,videoMediaMetadata)");
        if (!(pageToken == null || pageToken.isEmpty())) {
            builder.addQueryParameter("pageToken", pageToken);
        }
        String url = builder.build().toString();
        HashMap headers = new HashMap();
        StringBuilder sb2 = new StringBuilder();
        sb2.append("Bearer ");
        sb2.append(accessToken);
        headers.put("Authorization", sb2.toString());
        headers.put("Accept", "application/json");
        Reply result = new HttpRequester().getWithRetry(CloudEndpoint.url(url), headers, 2, 10000, 5000);
        if (result == null) {
            return new ListResult(false, accountId, folderId, ErrorCode2.FailedOnListFiles, "HttpRawResult is null.");
        }
        StringBuilder sb3 = new StringBuilder();
        sb3.append("listFilesByFolderIdWithoutCallback - ");
        sb3.append(accountId);
        sb3.append(": folderId = ");
        sb3.append(folderId);
        sb3.append(": mError = ");
        StatusCode error = result.status;
        sb3.append(error);
        sb3.append("; httpCode = ");
        sb3.append(result.code);
        logger.info(sb3.toString());
        // Non-200 or non-Ok replies become a failed ListResult that carries the error from
        // toCloudError and a message with both codes.
        if (error != StatusCode.Ok || result.code != 200) {
            ErrorCode2 cloudError = toCloudError(error, result.code);
            StringBuilder sb4 = new StringBuilder();
            sb4.append("failed to list all files\uff0cHttpCode = ");
            sb4.append(result.code);
            sb4.append("; mError = ");
            sb4.append(result.status);
            return new ListResult(false, accountId, folderId, cloudError, sb4.toString());
        }
        try {
            FilePage page = parseFiles(accountId, result.message);
            List<CloudItemInfo> files = page.getFiles();
            String nextPageToken = page.getNextPageToken();
            // isLastPage is true when the token is null or empty. For example, a page of 10 items
            // with token "t2" gives isLastPage false and cursor "t2".
            return new ListResult(true, accountId, folderId, files, nextPageToken == null || nextPageToken.isEmpty(), nextPageToken);
        } catch (Exception e) {
            StringBuilder sb5 = new StringBuilder();
            sb5.append("Exception on listFilesByFolderIdWithoutCallback, ex = ");
            sb5.append(e.getMessage());
            logger.error(sb5.toString());
            StringBuilder sb6 = new StringBuilder();
            sb6.append("Not find files(Exception on listFilesByFolderIdWithoutCallback)\uff1a");
            sb6.append(e.getMessage());
            return new ListResult(false, accountId, folderId, ErrorCode2.Failed_NOT_FIND_FOLDER, sb6.toString());
        }
    }

    /**
     * Holds one parsed page. A next-page token of "" means no further page.
     */
    public class FilePage {
        private List<CloudItemInfo> files;
        private String nextPageToken;

        public FilePage(List<CloudItemInfo> list, String str) {
            this.files = list;
            this.nextPageToken = str;
        }

        public List<CloudItemInfo> getFiles() {
            return this.files;
        }

        public String getNextPageToken() {
            return this.nextPageToken;
        }
    }

    /**
     * Results from the five-argument constructor have success false, files null and isLastPage
     * false. Results from the six-argument one leave error and message null, so callers check
     * success before reading the other fields.
     */
    public class ListResult {
        public boolean success;
        public String accountId;
        public String folderId;
        public ErrorCode2 error;
        public String message;
        public List<CloudItemInfo> files;
        public boolean isLastPage;
        public String nextPageToken;

        public ListResult(boolean success, String accountId, String folderId, ErrorCode2 error, String message) {
            this.success = success;
            this.accountId = accountId;
            this.folderId = folderId;
            this.error = error;
            this.message = message;
        }

        public ListResult(boolean success, String accountId, String folderId, List<CloudItemInfo> files, boolean isLastPage, String nextPageToken) {
            this.success = success;
            this.accountId = accountId;
            this.folderId = folderId;
            this.files = files;
            this.isLastPage = isLastPage;
            this.nextPageToken = nextPageToken;
        }
    }
}
