/*
 * Keeps one static save directory and builds file paths in it from the last path segment of a
 * given name.
 */
package com.obtazo.swiftlink.mirror.receiver.image;

public class FileManager {

    private static String tempFoler;

    public static void setSaveRootDir(String rootDir) {
        // The slash is added here, so getSaveFullPath can join the parts directly; before any call
        // the field is null, and Java string concatenation makes paths begin with "null".
        tempFoler = rootDir + "/";
    }

    public static String getSaveRootDir() {
        return tempFoler;
    }

    public static String getSaveFullPath(String fileName) {
        return getSaveRootDir() + getName(fileName);
    }

    public static String getName(String fileName) {
        if (fileName == null) {
            return "tmp";
        }
        int pos = fileName.lastIndexOf("/");
        // Null, empty, and names ending in a slash such as "a/b/" give "tmp"; "a/b.jpg" gives
        // "b.jpg", and a name with no slash is returned whole.
        if ((pos + 1) >= fileName.length()) {
            return "tmp";
        }
        return fileName.substring(pos + 1);
    }
}
