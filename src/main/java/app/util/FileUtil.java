/*
 * Checks whether a directory can really be written to, either by creating and deleting a probe
 * file or by its permission flags.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class FileUtil {

    public static boolean canWriteDir(File dir){
        if(dir == null) {
            return false;
        }
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }

        // Time plus a random UUID gives a name unlikely to match an existing file; if
        // createNewFile still finds one it returns false, and so does this method.
        File temp = new File(dir, ".write_test_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString());
        try {
            if (!temp.createNewFile()) {
                return false;
            }
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }catch (SecurityException e){
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isWritable(File dir){
        return dir.exists() && dir.canWrite();
    }
}
