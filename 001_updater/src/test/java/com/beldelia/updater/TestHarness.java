package com.beldelia.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

// Test helpers shared by the three parts' tests: the stand-in update server, a served file list,
// and runs of a main class of the calling part's class path as its own process.
public class TestHarness {
    public static final String UPDATER = "com.beldelia.updater.SRUpdater";
    public static final String[] DEMO_FILES = {"Demo.jar", "libs/lib.jar", "run.sh"};

    // a server folder holding apps/Demo: a main jar, a libs file and a script
    public static Path demoServer() throws IOException {
        Path folder = Files.createTempDirectory("server");
        write(folder.resolve("apps/Demo/Demo.jar"), "demo jar");
        // 4096 bytes, the size of a folder: a folder made at the file's own path would pass for it
        write(folder.resolve("apps/Demo/libs/lib.jar"), "l".repeat(4096));
        write(folder.resolve("apps/Demo/run.sh"), "#!/bin/sh\necho run\n");
        return folder;
    }

    public static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    // starts stubs/UpdateServer.java on a free port and gives its host, 127.0.0.1:<port>
    public static String startServer(Path folder) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("java", "../stubs/UpdateServer.java", folder.toString(), "" + port)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return "127.0.0.1:" + port;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    // serves this file list for updater.php and "ok" for any file; gives its host
    public static String serveList(String list) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".php") ? list : "ok").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public static Process start(Path dir, String... mainAndArgs) throws IOException {
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(mainAndArgs));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    // what the process printed, once it has exited 0
    public static String output(Process process) throws Exception {
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    public static String run(Path dir, String... mainAndArgs) throws Exception {
        return output(start(dir, mainAndArgs));
    }

    // the first line of the run that holds this text; the run is then stopped
    public static String lineOf(String text, Path dir, String... mainAndArgs) throws IOException {
        Process process = start(dir, mainAndArgs);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            return reader.lines().filter(line -> line.contains(text)).findFirst().orElse("");
        } finally {
            process.destroy();
        }
    }

    public static void assertDemoLanded(Path server, Path dir) throws IOException {
        for (String name : DEMO_FILES) {
            assertEquals(-1, Files.mismatch(server.resolve("apps/Demo/" + name), dir.resolve(name)), name);
        }
        assertTrue(Files.isExecutable(dir.resolve("run.sh")));
    }

    // SRUpdater of the calling part updates Demo into an empty folder
    public static void assertUpdatesDemo() throws Exception {
        Path server = demoServer();
        Path dir = Files.createTempDirectory("updater");
        String out = run(dir, UPDATER, "-console", "-host", startServer(server), "-app", "Demo");
        assertTrue(out.contains("Downloaded [3 / 3]:run.sh") && out.contains("-- COMPLETED --"), out);
        assertDemoLanded(server, dir);
        // a host other than this machine is asked over https
        assertTrue(lineOf("starting from host", dir, UPDATER, "-console", "-host", "updates.invalid", "-app", "Demo")
                .endsWith("https://updates.invalid/files/downloads/"));
    }

    // SRUpdateLauncher of the calling part fetches the latest Updater.jar and runs it
    public static void assertLaunchesUpdater() throws Exception {
        Path server = demoServer();
        String[] launch = {"com.beldelia.updater.SRUpdateLauncher", "-console", "-host", startServer(server), "-app", "Demo"};
        assertTrue(run(Files.createTempDirectory("launcher"), launch).contains("Cannot download from:"));

        Path latest = server.resolve("updater/latest/Updater.jar");
        Files.createDirectories(latest.getParent());
        Files.copy(Path.of("../001_updater/target/Updater.jar"), latest);
        Path dir = Files.createTempDirectory("launcher");
        run(dir, launch);
        assertEquals(-1, Files.mismatch(latest, dir.resolve("Updater.jar")));
        assertDemoLanded(server, dir);
        launch[3] = "updates.invalid";
        assertTrue(lineOf("Downloading:", dir, launch).contains("https://updates.invalid/files/downloads/updater/latest/"));
    }
}
