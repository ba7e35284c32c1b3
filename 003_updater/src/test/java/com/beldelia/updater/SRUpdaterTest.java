/*
 * Tests the third part's updater with the shared update and launcher checks. A served list naming
 * a file above the working folder must have that entry skipped with a message, while the other
 * file in the same list still downloads.
 */
package com.beldelia.updater;

import static com.beldelia.updater.TestHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class SRUpdaterTest {

    @Test
    void updatesNamedApp() throws Exception {
        assertUpdatesDemo();
    }

    // through this part's SRUpdateLauncher
    @Test
    void launchesTheLatestUpdater() throws Exception {
        assertLaunchesUpdater();
    }

    @Test
    void skipsFilesOutsideTheAppFolder() throws Exception {
        Path dir = Files.createTempDirectory("updater");
        // Climbs into the temporary folder's parent, with this folder's own name in it so the path
        // is unique.
        String outside = "../" + dir.getFileName() + "-outside.txt";
        // serveList answers updater.php with this list and any file with "ok", so inside.txt gets
        // 2 bytes, matching its listed size.
        String host = serveList("root|apps/Demo;file|" + outside + "|2;file|inside.txt|2");
        String out = run(dir, UPDATER, "-console", "-host", host, "-app", "Demo");
        assertTrue(out.contains("File is outside of application folder:" + outside), out);
        assertFalse(Files.exists(dir.resolve(outside)));
        assertEquals("ok", Files.readString(dir.resolve("inside.txt")));
    }
}
