/*
 * Downloads the latest Updater.jar from an update host and then runs it, passing on every launcher
 * argument unchanged. All of the work happens in the constructor.
 */
package com.beldelia.updater;

import java.util.Arrays;

public class SRUpdateLauncher extends Thread {

    private String host = "https://updates.example/files/downloads/";

    public SRUpdateLauncher(String[] args) {
        int hostIndex = Arrays.asList(args).indexOf("-host");
        // A trailing "-host" with no value after it fails the bounds check, so the default host is
        // kept.
        if(hostIndex >= 0 && hostIndex + 1 < args.length) host = Utils.hostURL(args[hostIndex + 1]);
        String updaterURL = host+"updater/latest/Updater.jar";
        boolean result = new FileDownloader().download(updaterURL, new SRFile("Updater.jar", -1L));
        // If the download fails, the message is printed and nothing is run.
        if(!result) {
            System.err.println("Cannot download from:"+updaterURL);
            return;
        }
        // The arguments are joined with spaces, so "-host" and its value also reach Updater.jar.
        String command = "Updater.jar " + String.join(" ", args);
        Debugger.print("Running:"+command);
        Utils.runJar(command);
    }

    public static void main(String[] args) {
        new SRUpdateLauncher(args);
    }
}
