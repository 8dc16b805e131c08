package app.util;

/** File helpers that the app's screens and managers share; each member is the one its callers use. */
public class FileUtils {

    /**
     * Copies source over target, making target's directory when missing. Returns false on any
     * failure.
     */
    public static boolean copyFile(java.io.File source, java.io.File target) {
        try {
            java.io.File dir = target.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            java.nio.file.Files.copy(source.toPath(), target.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * One multipart/form-data part named File that carries the file's bytes, opened by the
     * boundary; the part that follows it writes the next boundary.
     */
    public static byte[] buildFilePart(java.io.File file, String boundary) throws java.io.IOException {
        java.io.ByteArrayOutputStream part = new java.io.ByteArrayOutputStream();
        part.write(("--" + boundary + "\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Disposition: form-data; name=File; filename=\"" + file.getName() + "\"\r\n"
                + "\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        part.write(java.nio.file.Files.readAllBytes(file.toPath()));
        part.write("\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return part.toByteArray();
    }

    /** MIME type from the file name's extension; "application/octet-stream" when it is unknown. */
    public static String getMimeType(String path) {
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension == null || extension.isEmpty()) {
            int dot = path.lastIndexOf('.');
            extension = dot >= 0 ? path.substring(dot + 1) : "";
        }
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(java.util.Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    /** True for a missing or empty file, and for an image whose size cannot be read. */
    public static boolean isInvalidFile(java.io.File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return true;
        }
        if (getMimeType(file.getAbsolutePath()).startsWith("image")) {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            return options.outWidth <= 0 || options.outHeight <= 0;
        }
        return false;
    }

    public static boolean exists(String path) {
        return !android.text.TextUtils.isEmpty(path) && new java.io.File(path).exists();
    }

    /** The last segment of a path or URL. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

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
