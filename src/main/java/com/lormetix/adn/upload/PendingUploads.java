package com.lormetix.adn.upload;

import com.lormetix.adn.core.AppEnv;
import com.lormetix.adn.prefs.ThreadPools;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the log files found in the log directory, starting from the last name in sorted order,
 * one file every two seconds. Stops after three failed uploads.
 */
public class PendingUploads implements Runnable {

    /**
     * After this many failed uploads the rest of the directory is left for a later run.
     */
    private static final int MAX_FAILURES = 3;

    // File names in the log directory, sorted
    public final String[] files;

    public int index;
    public int failCount;

    public PendingUploads() {
        // list returns null when the directory cannot be read; index -1 then makes run do nothing.
        files = AppEnv.getDirectory().list();
        if (files != null) {
            Arrays.sort(files);
            // Starts at the last name in sorted order and walks backwards.
            index = files.length - 1;
        } else {
            index = -1;
        }
    }

    @Override
    public void run() {
        if (index < 0) return;

        // A new instance is needed to retry once the limit is hit.
        if (failCount >= MAX_FAILURES) return;

        String fileName = files[index];
        File file = new File(AppEnv.getDirectory(), fileName);
        if (file.exists()) {
            UploadPayload payload = new UploadPayload(fileName, file);
            if (payload.isValid() && !new UploadTask().send(payload)) {
                // Stopping here leaves index on the failed file and posts nothing further.
                if (++failCount >= MAX_FAILURES) return;
            }
        }

        index--;
        // Each run uploads one file and schedules the next two seconds later.
        if (index >= 0) ThreadPools.scheduler.schedule(this, 2000, TimeUnit.MILLISECONDS);
    }
}
