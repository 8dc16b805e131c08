/*
 * Holds the update record that Gson fills from the server's JSON, and decides from it whether to
 * offer the update or download it.
 */
package app.album.http;

import android.content.Context;
import android.os.Environment;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import app.util.CommonUtils;
import app.util.FileUtils;
import com.google.gson.annotations.SerializedName;

public class AppUpdateInfo {

    @SerializedName("version")
    private String version;

    @SerializedName("download_url")
    private String downloadUrl;

    @SerializedName("mandatory")
    private boolean mandatory=false;

    @SerializedName("release_notes")
    private String releaseNotes;

    @SerializedName("hash")
    private String hash;

    @SerializedName("size")
    private long size;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getHash() {
        return hash;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public long getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Offers the update when the server version passes isNewerThan and the update is either
     * mandatory or its version is not one the application has marked as reminded.
     */
    public boolean shouldUpdate(Context ctx){
        return isNewerThan(ctx) && (mandatory || !MirrorApplication.getInstance().isRemindedVersion(version));
    }

    public boolean isNewerThan(Context ctx){
        // True when compareVersions, given the installed version name first and the server version
        // second, returns a positive number.
        return CommonUtils.compareVersions(CommonUtils.getVersionName(ctx), version) > 0;
    }

    public void downloadUpdate(Context ctx,FileUtils.DownloadListener listener) {
        // When this check fails nothing is downloaded and the listener is not called.
        if (isNewerThan(ctx)) {
            FileUtils.downloadFile(ctx.getApplicationContext(), downloadUrl, "application/vnd.android.package-archive", Environment.DIRECTORY_DOWNLOADS, listener);
        }
    }
}
