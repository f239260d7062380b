package com.lormetix.adn.upload;

/**
 * One payload per call; nothing here says how a false result is retried.
 */
public interface Uploader {
    /**
     * Sends the payload; true when the server kept it.
     */
    boolean send(UploadPayload payload);
}
