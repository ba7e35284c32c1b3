package com.beldelia.updater;

import static com.beldelia.updater.TestHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class SRUpdateLauncherTest {

    // L1
    @Test
    void launchesTheLatestUpdater() throws Exception {
        assertLaunchesUpdater();
    }

    // S1
    @Test
    void scriptCallerRunsAScriptAndPrintsItsExitCode() throws Exception {
        Path dir = Files.createTempDirectory("script");
        write(dir.resolve("run.sh"), "#!/bin/sh\necho done > out.txt\nexit 3\n");
        dir.resolve("run.sh").toFile().setExecutable(true);
        assertTrue(run(dir, "com.beldelia.updater.SRScriptCaller", "run.sh").contains("Call Completed:3"));
        assertEquals("done\n", Files.readString(dir.resolve("out.txt")));
        assertTrue(run(dir, "com.beldelia.updater.SRScriptCaller").contains("Incorrect parameters"));
    }
}
