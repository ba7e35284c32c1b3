/*
 * Runs the updater as a separate process against one stub server, started once for the class and
 * serving the Demo app from demoServer. Each test uses a fresh temporary folder. The tests cover
 * updating a named app and skipping files already of the listed size. They also cover choosing the
 * app from a jar in the folder and waiting while another process holds singleinstancelock.
 */
package com.beldelia.updater;

import static com.beldelia.updater.TestHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SRUpdaterTest {
    /**
     * Shared by every test and set in startServer; the tests only read the server folder, so they
     * do not affect each other.
     */
    static Path server;
    static String host;

    @BeforeAll
    static void startServer() throws Exception {
        server = demoServer();
        host = TestHarness.startServer(server);
    }

    @Test
    void updatesNamedApp() throws Exception {
        assertUpdatesDemo();
    }

    // files of the listed size stay, scripts and the main jar are fetched again
    @Test
    void skipsWhatIsThere() throws Exception {
        Path dir = Files.createTempDirectory("updater");
        // Same 4096-byte length as the served lowercase file but different bytes, so if it
        // survives, the skip was decided by size alone.
        write(dir.resolve("libs/lib.jar"), "L".repeat(4096));
        // "DEMO JAR" has the same 8 bytes' length as the served "demo jar", yet it must be
        // replaced because it is the main jar.
        write(dir.resolve("Demo.jar"), "DEMO JAR");
        // Both scripts are 19 characters long, 10 for the first line and 9 for the echo, so only
        // its being a script can cause the re-download.
        write(dir.resolve("run.sh"), "#!/bin/sh\necho old\n");
        run(dir, UPDATER, "-console", "-host", host, "-app", "Demo");
        assertEquals("L".repeat(4096), Files.readString(dir.resolve("libs/lib.jar")));
        assertEquals("demo jar", Files.readString(dir.resolve("Demo.jar")));
        assertEquals("#!/bin/sh\necho run\n", Files.readString(dir.resolve("run.sh")));
    }

    @Test
    void findsTheAppFromItsJar() throws Exception {
        Path dir = Files.createTempDirectory("updater");
        // Other.jar names no app the server lists, so nothing is updated; adding Demo.jar then
        // lets the updater pick Demo.
        write(dir.resolve("Other.jar"), "not listed");
        assertTrue(run(dir, UPDATER, "-console", "-host", host).contains("No file to update"));
        write(dir.resolve("Demo.jar"), "old");
        run(dir, UPDATER, "-console", "-host", host);
        assertDemoLanded(server, dir);
    }

    @Test
    void waitsForTheRunningApp() throws Exception {
        Path dir = Files.createTempDirectory("updater");
        Path signal = dir.resolve("singleinstancesignal");
        Process updater;
        // The exclusive lock on singleinstancelock is held in this JVM while the updater process
        // starts, which the updater reports as "App is locked".
        try (FileChannel channel = FileChannel.open(dir.resolve("singleinstancelock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            updater = start(dir, UPDATER, "-console", "-host", host, "-app", "Demo");
            // Polls up to 100 times at 100 ms, about ten seconds, for the updater to create the
            // signal file.
            for (int i = 0; i < 100 && !Files.exists(signal); i++) Thread.sleep(100);
            assertTrue(Files.exists(signal));
            // While the lock is held the updater has downloaded nothing yet.
            assertFalse(Files.exists(dir.resolve("run.sh")));
        }
        // Leaving the try block releases the lock; output then waits for the updater to exit 0,
        // after which the signal file is gone and all Demo files match.
        assertTrue(output(updater).contains("App is locked"));
        assertFalse(Files.exists(signal));
        assertDemoLanded(server, dir);
    }
}
