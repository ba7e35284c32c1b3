/*
 * Tests the launcher part with the shared check that the latest Updater.jar is fetched and run. It
 * also tests SRScriptCaller, which runs a script, prints its exit code and rejects a call without
 * a script argument.
 */
package com.beldelia.updater;

import static com.beldelia.updater.TestHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class SRUpdateLauncherTest {

    @Test
    void launchesTheLatestUpdater() throws Exception {
        assertLaunchesUpdater();
    }

    @Test
    void scriptCallerRunsAScriptAndPrintsItsExitCode() throws Exception {
        Path dir = Files.createTempDirectory("script");
        // it prints more than a pipe holds
        write(dir.resolve("run.sh"), "#!/bin/sh\nhead -c 200000 /dev/zero\necho done > out.txt\nexit 3\n");
        dir.resolve("run.sh").toFile().setExecutable(true);
        Process caller = start(dir, "com.beldelia.updater.SRScriptCaller", "run.sh");
        // A caller that stopped reading the 200000 output bytes would block the script, so after
        // 60 seconds it is killed and output fails on its nonzero exit.
        if (!caller.waitFor(60, TimeUnit.SECONDS)) caller.destroyForcibly();
        // The caller itself exits 0 while reporting the script's exit code 3.
        assertTrue(output(caller).contains("Call Completed:3"));
        // out.txt is written only after the large output, so it proves the script ran past it.
        assertEquals("done\n", Files.readString(dir.resolve("out.txt")));
        assertTrue(run(dir, "com.beldelia.updater.SRScriptCaller").contains("Incorrect parameters"));
    }
}
