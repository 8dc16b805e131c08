/*
 * Holds one File in a final field; EmbeddedArtFetcher reads its path from here.
 */
package app.util;

import java.io.File;

public class FileHolder {
    private final File file;

    public FileHolder(final File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }
}
