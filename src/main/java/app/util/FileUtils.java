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
}
