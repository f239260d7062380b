package com.lormetix.adn.upload;

import java.io.File;
import java.nio.file.Files;

/**
 * One log file to upload: its name (the source), the file, and its bytes, read when made.
 */
public class UploadPayload {
    public final String source;
    public final File file;
    public final byte[] body;
    /**
     * An urgent payload is sent with shorter timeouts, on the main thread's handler.
     */
    public boolean urgent;

    public UploadPayload(String source, File file) {
        this.source = source;
        this.file = file;
        byte[] bytes;
        try {
            // The whole file is read into memory here; later changes to the file do not reach the
            // payload.
            bytes = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            // Any failure, including a null file, leaves body null for isValid to report; the
            // constructor does not throw.
            bytes = null;
        }
        this.body = bytes;
    }

    /**
     * False when the file could not be read.
     */
    public boolean isValid() {
        return body != null;
    }
}
