/*
 * Serves cached bytes from one directory, mapping each key or URL to a file name through
 * FileUtils.toFileName so that save and open agree on the same file. open goes through findFile,
 * which treats missing or zero-length files as absent, then through openStream, which stamps the
 * file's modification time with the server time before opening it. Callers get null rather than an
 * exception when a file is absent or cannot be opened.
 */
package com.lormetix.adn.cache;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.imaging.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStreamSource implements StreamSource {
    public final File directory;

    public FileStreamSource(File directory) {
        this.directory = directory;
    }

    @Override
    public InputStream open(String key) {
        File file = findFile(key);
        return file != null ? openStream(file, key) : null;
    }

    public File findFile(String url) {
        String fileName = FileUtils.toFileName(url);
        File file = new File(directory, fileName);
        // A zero-length file counts as a miss, so an empty file is never served as a hit.
        if (!file.exists() || file.length() <= 0) return null;
        return file;
    }

    public final InputStream openStream(File file, String url) {
        try {
            // Records the read with server time from ConfigManager, so the modification time
            // tracks the last access rather than the write.
            file.setLastModified(ConfigManager.getInstance().getServerTime());
            return new FileInputStream(file);
        } catch (IOException e) {
            // Also covers FileNotFoundException, which is an IOException, so a file deleted
            // between findFile and here yields null.
            return null;
        }
    }

    /**
     * I/O errors from the write propagate to the caller instead of being turned into null.
     */
    public void save(String key, byte[] data) throws IOException {
        File file = new File(directory, FileUtils.toFileName(key));
        FileUtils.writeBytes(file, data);
    }
}
