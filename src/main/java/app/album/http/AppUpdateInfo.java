package app.album.http;

import android.content.Context;
import android.os.Environment;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import app.util.CommonUtils;
import app.util.FileUtils;
import n5.c_2;

public class AppUpdateInfo {

    @c_2("version")
    private String version;

    @c_2("download_url")
    private String downloadUrl;

    @c_2("mandatory")
    private boolean mandatory=false;

    @c_2("release_notes")
    private String releaseNotes;

    @c_2("hash")
    private String hash;

    @c_2("size")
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

    public boolean shouldUpdate(Context ctx){
        return isNewerThan(ctx) && (mandatory || !MirrorApplication.getInstance().isRemindedVersion(version));
    }

    public boolean isNewerThan(Context ctx){
        return CommonUtils.compareVersions(CommonUtils.getVersionName(ctx), version) > 0;
    }

    public void downloadUpdate(Context ctx,FileUtils.DownloadListener listener) {
        if (isNewerThan(ctx)) {
            FileUtils.downloadFile(ctx.getApplicationContext(), downloadUrl, "application/vnd.android.package-archive", Environment.DIRECTORY_DOWNLOADS, listener);
        }
    }
}
