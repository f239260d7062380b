package com.lormetix.adn.imaging;

import android.content.Context;

import com.lormetix.adn.core.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Files of the SDK's cache: names for cached URLs, whole-file writes, and the cache folder.
 */
public abstract class FileUtils {
    /**
     * Subfolder of the app's cache folder holding the SDK's files; getCacheDir returns it.
     */
    public static final String CACHE_FOLDER = "lormetix";

    /**
     * A file name for a key such as a URL: the hex MD5 of it, so any key gives a safe, fixed-length
     * name.
     */
    public static String toFileName(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.valueOf turns a null key into "null", so null and the text "null" get the
            // same name.
            byte[] hash = digest.digest(String.valueOf(key).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking keeps negative bytes at two digits (-1 gives "ff"); 16 MD5 bytes give 32
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the name is the decimal hashCode instead, which may
            // start with "-".
            return String.valueOf(String.valueOf(key).hashCode());
        }
    }

    /**
     * Writes the bytes as the whole file, through a temporary file renamed at the end, so a reader
     * never sees a half-written file.
     */
    public static void writeBytes(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        // The second exists check accepts a folder that another thread made between the first
        // check and mkdirs.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("cannot create " + parent);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        }
        // On a failed rename the temporary file is removed and the earlier file is left as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + file);
        }
    }

    public static void write(File file, byte[] data) throws IOException {
        writeBytes(file, data);
    }

    /**
     * The SDK's folder in the app's cache; null before the SDK has a context.
     */
    public static File getCacheDir() {
        Context context = AppContextHolder.get().getContext();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), CACHE_FOLDER);
        // The folder is made on each call; writeBytes makes missing parents again anyway.
        dir.mkdirs();
        return dir;
    }
}
