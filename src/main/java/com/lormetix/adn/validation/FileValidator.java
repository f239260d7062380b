package com.lormetix.adn.validation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Whether a cached file holds an image: a readable, non-empty file that starts with the signature
 * of a PNG, GIF, JPEG or WebP.
 */
public abstract class FileValidator {
    public static boolean isValid(File file) {
        if (file == null || !file.isFile() || file.length() <= 0) {
            return false;
        }
        // Twelve bytes cover the WebP check (RIFF at 0, WEBP at 8); shorter files are rejected.
        byte[] h = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(h) < h.length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        // ISO-8859-1 turns each byte into one char of the same value, so byte signatures compare
        // as strings.
        String head = new String(h, java.nio.charset.StandardCharsets.ISO_8859_1);
        return head.startsWith("\u0089PNG") || head.startsWith("GIF8")
                || head.startsWith("\u00ff\u00d8\u00ff") || (head.startsWith("RIFF") && head.startsWith("WEBP", 8));
    }
}
