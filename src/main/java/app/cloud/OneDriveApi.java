/*
 * Talks to the Microsoft Graph drive API for one cloud account, identified by cloudKey, and
 * reports results through a FileListCallback. find1001TVsFolder looks for a "1001 TVs" folder
 * among the drive root's children. When that folder is absent, it asks createRootFolder to make it
 * and then still reports an error. listAllFiles calls fetchPage repeatedly, following each reply's
 * @odata.nextLink until a page has none, and hands all collected items to the callback at once.
 * fetchPage turns each HTTP reply into a FileListPage, using parseFileList to keep non-empty image
 * and video files and mapErrorCode to classify failures.
 */
package app.cloud;

import android.util.Pair;

import app.album.http.ContentType;
import app.album.http.HttpRequester;
import app.album.http.Reply;
import app.album.http.StatusCode;
import app.cloud2.CloudItemInfo;
import app.device.CloudApi;
import app.device.CloudEndpoint;
import app.device.ErrorCode2;
import app.device.FileListCallback;
import app.util.DateUtil;

import okhttp3.HttpUrl;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The only state is the logger; every method builds its own headers and HttpRequester, so separate
 * calls share no request state.
 */
public class OneDriveApi implements CloudApi {

    private Logger logger = Logger.getLogger("CloudOneDriveApi");

    @Override
    public void find1001TVsFolder(String cloudKey, String accessToken, String nextLink, FileListCallback listener) {
        String url = "https://graph.microsoft.com/v1.0/me/drive/root/children";
        // The $filter asks the service for root children with this exact name, and $select trims
        // each entry to id, name and folder, the only fields read below.
        String nameFilter = "name eq '1001 TVs'";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("$filter", nameFilter);
        urlBuilder.addQueryParameter("$select", "id,name,folder");
        final String apiUrl = urlBuilder.build().toString();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Accept", "application/json");
        HttpRequester requester = new HttpRequester();
        Reply HttpRawResult = requester.getWithRetry(CloudEndpoint.url(apiUrl), headers, 2, 10000, 5000);
        // A null reply is reported as FailedOnListFiles against the folder id "root".
        if (HttpRawResult == null) {
            if (listener != null) {
                listener.onError(cloudKey, "root", ErrorCode2.FailedOnListFiles, "HttpRawResult is null.");
            }
            return;
        }
        logger.info("find1001TVsFolder cloudKey=" + cloudKey + ", http=" + HttpRawResult.code + ", result=" + HttpRawResult.message);
        // Success needs both status Ok and HTTP 200; any other combination goes to mapErrorCode.
        if (HttpRawResult.status == StatusCode.Ok && HttpRawResult.code == 200) {
            try {
                List<CloudItemInfo> files = new ArrayList<>();
                JSONObject json = new JSONObject(HttpRawResult.message);
                JSONArray valueArray = json.optJSONArray("value");
                CloudItemInfo targetFolder = null;

                if (valueArray != null) {
                    for (int i = 0; i < valueArray.length(); i++) {
                        JSONObject item = valueArray.getJSONObject(i);

                        JSONObject folderObj = item.optJSONObject("folder");

                        // Entries without a folder facet are files, so a file named 1001 TVs is
                        // skipped.
                        if (folderObj == null) continue;

                        String name = item.optString("name");
                        // The name is checked again ignoring case, and the first matching folder
                        // ends the loop.
                        if (name.equalsIgnoreCase("1001 TVs")) {
                            targetFolder = new CloudItemInfo(
                                    item.optString("name"),
                                    item.optString("id"),
                                    true
                            );
                            break;
                        }
                    }
                }

                if (targetFolder != null) {
                    files.add(targetFolder);
                    // The callback gets a one-element list holding only the found folder, with the
                    // final flag true.
                    listener.onSuccess(cloudKey, "root", files, true);
                } else {
                    // The folder is created synchronously, but the callback still receives
                    // Failed_1001_TVS_FOLDER_NOT_EXIST and the returned Pair is not passed on, so
                    // the caller sees the new folder only by calling this method again.
                    createRootFolder(cloudKey, accessToken, "1001 TVs");
                    listener.onError(cloudKey, "root", ErrorCode2.Failed_1001_TVS_FOLDER_NOT_EXIST, "Folder [1001 TVs] is not exist, Start to create the folder.");
                }
            } catch (Exception e) {
                // JSON errors in the reply body are reported as Failed_NOT_FIND_FOLDER with the
                // exception message.
                logger.error("find1001TVsFolder parse error:" + e.getMessage());
                listener.onError(cloudKey, "root", ErrorCode2.Failed_NOT_FIND_FOLDER, e.getMessage());
            }
        } else {
            // Reuses the same status and code mapping as fetchPage, but here the message also
            // carries the reply body.
            ErrorCode2 error = mapErrorCode(HttpRawResult.status, HttpRawResult.code);
            listener.onError(cloudKey, "root", error, "HttpCode=" + HttpRawResult.code + "; Result=" + HttpRawResult.message);
        }
    }

    @Override
    public void listAllFiles(String cloudKey, String folderId, String accessToken, String nextLink, FileListCallback listener) {
        // All pages are held in memory until one onSuccess call; for example, pages of 200, 200
        // and 50 items give a single list of 450. If any page fails, only that page's error is
        // reported and the items gathered so far are dropped.
        List<CloudItemInfo> allFiles = new ArrayList<>();
        while (true) {
            FileListPage page = fetchPage(cloudKey, folderId, accessToken, nextLink);
            if (!page.success) {
                listener.onError(page.cloudKey, page.folderId, page.errorCode, page.errorMessage);
                return;
            }

            if (page.items != null) {
                allFiles.addAll(page.items);
            }

            if (page.isLast) {
                listener.onSuccess(cloudKey, folderId, allFiles, true);
                return;
            }
            // Later iterations request the absolute URL returned by the service, so folderId no
            // longer shapes the request.
            nextLink = page.nextLink;
        }
    }


    /**
     * pair.first = true -> success, pair.second = id of the new folder or error message.
     */
    public Pair<Boolean, String> createRootFolder(String cloudKey, String accessToken, String folderName) {
        // Builds a POST that creates folderName directly under the drive root; the JSON content
        // type is set both in the headers and through ContentType.App_Json.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        JSONObject body = new JSONObject();
        try {
            body.put("name", folderName);
            body.put("folder", new JSONObject());
            // A conflictBehavior of fail makes the service reject an existing name instead of
            // renaming or replacing it, which shows up as the 409 branch below.
            body.put("@microsoft.graph.conflictBehavior", "fail");
        } catch (JSONException e) {
            String errorMsg = "createRootFolder build request error: " + e.getMessage();
            logger.error(errorMsg);
            return new Pair<>(false, errorMsg);
        }

        String url = "https://graph.microsoft.com/v1.0/me/drive/root/children";
        HttpRequester requester = new HttpRequester();
        Reply httpRawResult = requester.postWithRetry(CloudEndpoint.url(url), headers, body.toString(), ContentType.App_Json, 2, 10000, 5000);

        if (httpRawResult == null) {
            String msg = "Failed on createRootFolder: HttpRawResult is null.";
            logger.error(msg);
            return new Pair<>(false, msg);
        }

        logger.info("createRootFolder cloudKey=" + cloudKey + ", folderName=" + folderName + ", http=" + httpRawResult.code + ", result=" + httpRawResult.message);

        // Only 201 with status Ok counts as success. The id comes from the body, and optString
        // gives an empty string if it is missing while first stays true.
        if (httpRawResult.status == StatusCode.Ok && httpRawResult.code == 201) {
            try {
                JSONObject response = new JSONObject(httpRawResult.message);
                String id = response.optString("id");
                return new Pair<>(true, id);
            } catch (Exception e) {
                String errMsg = "createRootFolder parse error: " + e.getMessage();
                logger.error(errMsg);
                return new Pair<>(false, errMsg);
            }
        } else if (httpRawResult.code == 409) {
            String msg = "createRootFolder folder already exists, name=" + folderName;
            logger.error(msg);
            return new Pair<>(false, msg);
        } else {
            String msg = "Failed on createRootFolder: name=" + folderName + "; HttpCode=" + httpRawResult.code + "; Result=" + httpRawResult.message;
            logger.error(msg);
            return new Pair<>(false, msg);
        }
    }

    /**
     * Any transport status other than Ok maps to NetworkError whatever the code. With status Ok,
     * 401 maps to UNAUTHENTICATED and every other code, 500 included, maps to UNKNOWN; for
     * example, (Ok, 403) gives UNKNOWN.
     */
    private ErrorCode2 mapErrorCode(StatusCode httpStatus, int httpCode) {
        if (httpStatus != StatusCode.Ok) return ErrorCode2.NetworkError;
        switch (httpCode) {
            case 401:
                return ErrorCode2.UNAUTHENTICATED;
            case 500:
                return ErrorCode2.UNKNOWN;
            default:
                return ErrorCode2.UNKNOWN;
        }
    }

    /**
     * Holds the result of one page request. The first constructor fills items, isLast and nextLink
     * for a success; the second fills errorCode and errorMessage for a failure and leaves the
     * other fields null or false.
     */
    public class FileListPage {
        public boolean success;
        public String cloudKey;
        public String folderId;
        public List<CloudItemInfo> items;
        public boolean isLast;
        public String nextLink;

        public ErrorCode2 errorCode;
        public String errorMessage;

        public FileListPage(boolean success, String cloudKey, String folderId, List<CloudItemInfo> items, boolean isLast, String nextLink) {
            this.success = success;
            this.cloudKey = cloudKey;
            this.folderId = folderId;
            this.items = items;
            this.isLast = isLast;
            this.nextLink = nextLink;
        }

        public FileListPage(boolean success, String cloudKey, String folderId, ErrorCode2 errorCode, String errorMessage) {
            this.success = success;
            this.cloudKey = cloudKey;
            this.folderId = folderId;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }



    /**
     * A non-empty nextLink is used verbatim as the request URL and folderId is ignored. Otherwise
     * the first-page URL lists folderId's children with the selected fields, expanded thumbnails
     * and ascending lastModifiedDateTime order.
     */
    public FileListPage fetchPage(String cloudKey, String folderId, String accessToken, String nextLink) {
        String apiUrl;
        if (nextLink != null && !nextLink.isEmpty()) {
            apiUrl = nextLink;
        } else {
            String fields = "id,name,file,folder,size,lastModifiedDateTime,createdDateTime,parentReference,image,video";
            HttpUrl.Builder urlBuilder = HttpUrl.parse("https://graph.microsoft.com/v1.0/me/drive/items/" + folderId + "/children").newBuilder();
            urlBuilder.addQueryParameter("$select", fields);
            // Expanding thumbnails is what puts the thumbnails array in each entry for
            // parseFileList to read preview URLs from.
            urlBuilder.addQueryParameter("$expand", "thumbnails");
            urlBuilder.addQueryParameter("$orderby", "lastModifiedDateTime asc");
            apiUrl = urlBuilder.build().toString();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Accept", "application/json");
        HttpRequester requester = new HttpRequester();
        Reply HttpRawResult = requester.getWithRetry(CloudEndpoint.url(apiUrl), headers, 2, 10000, 5000);

        if (HttpRawResult == null) {
            return new FileListPage(false, cloudKey, folderId, ErrorCode2.FailedOnListFiles, "HttpRawResult is null.");
        }

        if (HttpRawResult.status == StatusCode.Ok && HttpRawResult.code == 200) {
            try {
                JSONObject json = new JSONObject(HttpRawResult.message);
                List<CloudItemInfo> files = parseFileList(cloudKey, json);
                // A missing @odata.nextLink defaults to the empty string, which marks the last
                // page; listAllFiles stops on that isLast flag.
                String nextPageLink = json.optString("@odata.nextLink", "");
                boolean isLast = nextPageLink.isEmpty();
                return new FileListPage(true, cloudKey, folderId, files, isLast, nextPageLink);
            } catch (Exception e) {
                // Any parse exception, including a JSONException thrown by parseFileList, becomes
                // a failed page with code Failed_NOT_FIND_FOLDER.
                return new FileListPage(false,  cloudKey, folderId, ErrorCode2.Failed_NOT_FIND_FOLDER, e.getMessage());
            }
        } else {
            ErrorCode2 error = mapErrorCode(HttpRawResult.status, HttpRawResult.code);
            // The failure message carries only the HTTP code, not the reply body.
            return new FileListPage(false,  cloudKey, folderId, error, "HttpCode=" + HttpRawResult.code);
        }
    }

    /**
     * Returns an empty list when the value array is missing. getJSONObject throws JSONException on
     * a non-object entry, which fails the whole page.
     */
    private List<CloudItemInfo> parseFileList(String cloudKey, JSONObject json) throws JSONException {
        List<CloudItemInfo> files = new ArrayList<>();
        JSONArray valueArray = json.optJSONArray("value");
        if (valueArray == null) return files;

        for (int i = 0; i < valueArray.length(); i++) {
            JSONObject item = valueArray.getJSONObject(i);
            JSONObject fileObj = item.optJSONObject("file");
            // Entries without a file facet, such as folders, are skipped.
            if (fileObj == null) continue;

            String itemId = item.optString("id");
            String name = item.optString("name");
            String mimeType = fileObj.optString("mimeType");
            // Keeps image and video MIME types except SVG. For example, image/jpeg and video/mp4
            // pass, while image/svg+xml, application/pdf and a missing mimeType (an empty string)
            // are skipped.
            if (!(mimeType.startsWith("image/") || mimeType.startsWith("video/")) || mimeType.startsWith("image/svg+xml")) continue;

            long size = item.optLong("size");
            // A missing size reads as 0, so it is skipped along with zero and negative sizes.
            if (size <= 0) {
                logger.warn("parseOneDriveFileList: ignore file(" + name + "); size <= 0;" );
                continue;
            }
            String folderId = "";
            JSONObject parent = item.optJSONObject("parentReference");
            if (parent != null) {
                // The parent's id is recorded as the item's folder; it stays an empty string when
                // there is no parentReference.
                folderId = parent.optString("id");
            }
            String remoteModified = item.optString("lastModifiedDateTime");
            String created = item.optString("createdDateTime");
            long lastModifiedTime = DateUtil.parseUtcTime(remoteModified);
            long createdTime = DateUtil.parseUtcTime(created);

            int width = 0, height = 0;
            long duration = 0;

            JSONObject image = item.optJSONObject("image");
            if (image != null) {
                width = image.optInt("width");
                height = image.optInt("height");
            }

            JSONObject video = item.optJSONObject("video");
            if (video != null) {
                // The image values act as fallbacks, so video dimensions replace them only where
                // present. For example, an image of 1920x1080 plus a video giving only a width of
                // 1280 yields 1280x1080.
                width = video.optInt("width", width);
                height = video.optInt("height", height);
                duration = video.optLong("duration");
            }

            String previewUrl = "";
            JSONArray thumbnails = item.optJSONArray("thumbnails");
            if (thumbnails != null && thumbnails.length() > 0) {
                // Only the first thumbnail set is read, taking large, then medium, then small;
                // previewUrl stays empty if none of them exists.
                JSONObject firstThumb = thumbnails.getJSONObject(0);
                JSONObject thumb = firstThumb.optJSONObject("large");
                if (thumb == null) thumb = firstThumb.optJSONObject("medium");
                if (thumb == null) thumb = firstThumb.optJSONObject("small");
                if (thumb != null) previewUrl = thumb.optString("url", "");
            }

            // Prefixing with cloudKey keeps ids from different accounts apart; for example, key
            // acc1 and item ABC give acc1_ABC. The raw itemId is still passed separately.
            String cloudItemId = cloudKey + "_" + itemId;
            CloudItemInfo info = new CloudItemInfo(
                    name,
                    cloudItemId,
                    mimeType,
                    "OneDrive",
                    itemId,
                    folderId,
                    size,
                    lastModifiedTime,
                    createdTime,
                    previewUrl,
                    false,
                    width,
                    height,
                    0,
                    duration,
                    cloudKey,
                    "",
                    ""
            );

            files.add(info);
        }

        return files;
    }
}
