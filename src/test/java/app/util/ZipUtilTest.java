/*
 * Zips a top-level file, an empty file and a file inside a subfolder, unzips them into a fresh
 * dest folder, and checks what comes back.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The log archive that feedback uploads and the wallpaper theme zips go through ZipUtil. */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipThenUnzipFlattensFoldersAndSkipsEmptyFiles() throws Exception {
        File logs = tmp.newFolder("logs");
        Files.write(new File(logs, "a.log").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        File top = tmp.newFile("b.txt");
        Files.write(top.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        File empty = tmp.newFile("empty.txt");
        File zip = new File(tmp.getRoot(), "out.zip");

        ZipUtil.zipFiles(new File[]{top, empty, new File(logs, "a.log")}, zip);
        ArrayList<File> out = ZipUtil.unzip(zip, new File(tmp.getRoot(), "dest").getPath());

        // Three files go in but two come out, because the empty file is not returned. The rest
        // keep the order they were passed in: b.txt, then a.log.
        assertEquals(2, out.size());
        assertEquals("second", new String(Files.readAllBytes(out.get(0).toPath()), StandardCharsets.UTF_8));
        assertEquals("first", new String(Files.readAllBytes(out.get(1).toPath()), StandardCharsets.UTF_8));
        // a.log sat inside logs but lands directly in dest, so folder paths are not kept.
        assertTrue(out.get(1).getParentFile().getName().equals("dest"));
    }
}
