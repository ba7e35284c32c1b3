/*
 * Tests Debugger as the updater uses it. Each printed line is appended to logs/updater.txt with a
 * timestamp. A log path that cannot be written does not stop an updater run. While GUI.gui holds a
 * window, messages appear as text areas, errors in red, and progress moves the bar. Debugger.init
 * is called once before any test prints.
 */
package com.beldelia.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebuggerTest {

    @BeforeAll
    static void init() {
        // Runs once for the class, so Debugger is set up before any test calls print or error.
        Debugger.init();
    }

    @Test
    void logHoldsEachPrintedLineDated() throws Exception {
        // The nanoTime suffix makes the text unique, so only this print can match the log's last
        // line, not a line left by an earlier run.
        String line = "logged " + System.nanoTime();
        Debugger.print(line);
        List<String> log = Files.readAllLines(Path.of("logs/updater.txt"));
        // The expected line is a four-digit year, dotted two-digit month and day, a
        // colon-separated time, a space and the printed text; the whole log becomes the failure
        // message.
        assertTrue(log.get(log.size() - 1).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d " + line), log.toString());
    }

    // a log that can't be written leaves the run going
    @Test
    void runsWhenTheLogCannotBeWritten() throws Exception {
        Path dir = Files.createTempDirectory("updater");
        // A folder created at the log file's own path makes the log unwritable; the updater must
        // still print its help and exit 0, which TestHarness.run asserts.
        Files.createDirectories(dir.resolve("logs/updater.txt"));
        assertTrue(TestHarness.run(dir, TestHarness.UPDATER, "-help").contains("Command line arguments"));
    }

    // under a display
    @Test
    void windowShowsProgressMessagesAndErrorsInRed() {
        GUI.gui = new SRUpdaterGUI(null);
        Debugger.print("a message");
        Debugger.error("an error");
        GUI.gui.progress(40);

        List<Component> components = components(GUI.gui.getContentPane());
        assertTrue(components.stream().anyMatch(c -> c instanceof JProgressBar && ((JProgressBar) c).getValue() == 40));
        List<String> texts = new ArrayList<>();
        for (Component c : components) {
            // Each text area is recorded as "red:text", so the expected list checks order, colour
            // and the trailing newline of every message.
            if (c instanceof JTextArea) texts.add(c.getForeground().equals(Color.RED) + ":" + ((JTextArea) c).getText());
        }
        assertEquals(List.of("false:a message\n", "true:an error\n"), texts);
        // GUI.gui is static, so it is cleared after disposing, and later tests in this JVM start
        // without this window.
        GUI.gui.dispose();
        GUI.gui = null;
    }

    /**
     * Depth-first walk that returns every component under the container, each parent before its
     * children, since nested panels hold the bar and text areas.
     */
    private static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) all.addAll(components((Container) c));
        }
        return all;
    }
}
