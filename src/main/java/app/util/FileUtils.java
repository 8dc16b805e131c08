package app.util;

/** File helpers that the app's screens and managers share; each member is the one its callers use. */
public class FileUtils {

    /**
     * The text after the last '.' of the name, e.g. "jpg" for "a.b.jpg"; "" for a null name or one
     * without a '.'.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
