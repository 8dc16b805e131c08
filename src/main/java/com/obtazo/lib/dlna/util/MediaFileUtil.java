/*
 * Derives a file's MIME type from its extension and classifies media files by that type's prefix.
 * It also builds the http URL and a DIDL-Lite item for a file served at ip:port. getUrlAndMetadata
 * uses getMimeType both for the protocol info and to choose between a video, audio or image item.
 */
package com.obtazo.lib.dlna.util;

import android.net.Uri;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

/**
 * Media type checks and the URL plus DIDL-Lite metadata under which LocalMediaServer serves a file.
 */
public class MediaFileUtil {

    /**
     * MIME type from the file extension; "application/octet-stream" when it is unknown.
     */
    public static String getMimeType(String path) {
        String mimeType = null;
        int dot = path.lastIndexOf('.');
        // Needs a dot that is not the last character, so names like "clip." or "README" skip the
        // MimeTypeMap lookup.
        if (dot >= 0 && dot < path.length() - 1) {
            // The extension is lower-cased before lookup, so "A.MP4" is looked up as "mp4".
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        if (mimeType == null) {
            // Used when the map knows no type; it guesses from the whole name.
            mimeType = URLConnection.guessContentTypeFromName(path);
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    public static boolean isMediaFile(File file) {
        String mimeType = getMimeType(file.getName());
        return mimeType.startsWith("video") || mimeType.startsWith("audio") || mimeType.startsWith("image");
    }

    /**
     * first = the file's URL on the local media server at ip:port, second = its DIDL-Lite item
     * (null when it can't be generated).
     */
    public static Pair<String, String> getUrlAndMetadata(String id, String parentId, File file, String ip, int port) {
        String url = "http://" + ip + ":" + port + Uri.encode(file.getAbsolutePath(), "/");
        String mimeType = getMimeType(file.getName());
        Res res = new Res(new ProtocolInfo("http-get:*:" + mimeType + ":*"), file.length(), url);
        String title = file.getName();
        Item item;
        if (mimeType.startsWith("video")) {
            item = new VideoItem(id, parentId, title, "", res);
        } else if (mimeType.startsWith("audio")) {
            item = new AudioItem(id, parentId, title, "", res);
        } else {
            item = new ImageItem(id, parentId, title, "", res);
        }
        String metadata = null;
        try {
            metadata = new DIDLParser().generate(new DIDLContent().addItem(item));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Pair<>(url, metadata);
    }
}
