package com.beldelia.updater;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Utils {

    public static void createFolderIfNotExist(String folder) {
        File f = new File(folder);
        if(!f.exists()) f.mkdirs();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    //TEXT OF AN HTTP GET, EMPTY ON FAILURE
    public static String textFromURL(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Debugger.error("Cannot read from:" + url + " " + e);
            return "";
        }
    }

    //THE UPDATE SERVER'S DOWNLOADS FOLDER: HTTPS, BUT HTTP ON THIS MACHINE
    public static String hostURL(String hostname) {
        String protocol = hostname.split(":")[0].matches("localhost|127\\.0\\.0\\.1") ? "http" : "https";
        return protocol + "://" + hostname + "/files/downloads/";
    }

    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    //RUN "JAR ARGS..." AS java -jar IN THE WORKING FOLDER AND WAIT FOR IT
    public static void runJar(String command) {
        try {
            String cmd = "java -jar " + command.trim();
            new ProcessBuilder(cmd.split(" +")).inheritIO().start().waitFor();
        } catch (Exception e) {
            Debugger.error("Cannot run:" + command + " " + e);
        }
    }
}
