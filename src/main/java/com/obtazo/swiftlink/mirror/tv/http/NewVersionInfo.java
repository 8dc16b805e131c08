/*
 * Holds an update description that Gson fills from the keys named in the SerializedName
 * annotations. It compares the installed version name with the advertised one to decide whether to
 * remind the user and whether to download the package.
 */
package com.obtazo.swiftlink.mirror.tv.http;

import android.content.Context;
import android.os.Environment;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.util.AppUtil;
import com.obtazo.swiftlink.mirror.tv.util.FileUtil;

public class NewVersionInfo {
    @SerializedName("version")
    private String mVersion;

    @SerializedName("release_notes")
    private String mReleaseNotes;

    @SerializedName("download_url")
    private String mDownloadUrl;

    @SerializedName("size")
    private int mSize;

    @SerializedName("hash")
    private String mHash;

    @SerializedName("mandatory")
    private boolean mMandatory = false;

    public String getVersion() {
        return mVersion;
    }

    public String getReleaseNotes() {
        return mReleaseNotes;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public int getSize() {
        return mSize;
    }

    public String getHash() {
    	return mHash;
    }
    
    public boolean isMandatory() {
        return mMandatory;
    }

    /**
     * Reminds only when an update is needed and it is either mandatory or its version has not yet
     * been marked as reminded in MirrorApplication.
     */
    public boolean needRemind(final Context context) {
        return needUpdate(context)
                && (mMandatory
                || !MirrorApplication.getInstance().isVersionReminded(mVersion));
    }

    /**
     * An update counts as needed when AppUtil.compareVersion(installed version, mVersion) returns
     * a positive value.
     */
    public boolean needUpdate(final Context context) {
        String currentVersion = AppUtil.getVersionName(context);
        boolean needUpdate = AppUtil.compareVersion(currentVersion, mVersion) > 0;

        return needUpdate;
    }

    /**
     * Hands the download to FileUtil with the Android package archive MIME type and the public
     * downloads directory; does nothing when no update is needed.
     */
    public void update(Context context) {
        if (needUpdate(context)) {
            FileUtil.downloadFileByManager(context.getApplicationContext(), mDownloadUrl,
                    "application/vnd.android.package-archive",
                    Environment.DIRECTORY_DOWNLOADS);
        }
    }
}
