/*
 * Checks that FileDownloader.download returns false for a name climbing above the working folder
 * and writes nothing there.
 */
package com.beldelia.updater;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class FileDownloaderTest {

    // the served bytes would land outside the working folder
    @Test
    void refusesPathOutsideWorkingFolder() throws Exception {
        // The unique suffix means any file found at this path afterwards came from this download.
        String name = "../outside-" + System.nanoTime() + ".txt";
        assertFalse(new FileDownloader().download("http://" + TestHarness.serveList("") + "/x", new SRFile(name, 2)));
        assertFalse(Files.exists(Path.of(name)));
    }
}
