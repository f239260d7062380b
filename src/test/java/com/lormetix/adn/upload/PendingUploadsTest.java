package com.lormetix.adn.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.core.AppEnv;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingUploadsTest extends SdkTestSupport {
    @Test
    public void pendingLogsAreUploadedAndOnlySentOnesDeleted() throws Exception {
        File older = new File(AppEnv.getDirectory(), "log_1.txt");
        File newer = new File(AppEnv.getDirectory(), "log_2.txt");
        Files.write(older.toPath(), "first log".getBytes());
        Files.write(newer.toPath(), "second log".getBytes());
        // Only the first upload fails. log_2 goes first, so it is the file kept after HTTP 500,
        // while log_1 is sent and deleted.
        server.failNext("/upload", 1);
        new PendingUploads().run();
        List<String> received = server.await("/upload", 2, 8000);
        // Files are deleted after the response comes back, hence the wait.
        SdkTestSupport.waitFor(() -> !older.exists());
        assertEquals("[second log, first log]", received.toString());
        assertTrue("kept after HTTP 500", newer.exists());
        assertFalse(older.exists());
    }
}
