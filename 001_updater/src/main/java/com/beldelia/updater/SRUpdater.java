/*
 * Runs the command-line updater on its own thread. The constructor starts logging, parses the
 * options and starts the thread only if they are valid. run opens a window when a display exists,
 * chooses the app and waits while another instance holds the lock file. It then downloads every
 * file the server lists for that app and exits the JVM.
 */
package com.beldelia.updater;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class SRUpdater extends Thread{

    /**
     * Pause in milliseconds before exiting after a full update; -wait raises it to 5000.
     */
    private long wait = 100;
    private String host = "https://monitor.vendor.example/files/downloads/";
    private String version = "0.116";
    private String appName = "";

    public SRUpdater(String args[]) {
        Debugger.init();

        if(!parseArguments(args)) {
            printInfo("Incorrect arguments");
            return;
        }

        this.start();
    }


    //PARSE ARGUMENTS AND SET GLOBAL VARIABLES
    private boolean parseArguments(String args[]) {
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            String value = "";

            // Every option except these three takes the next argument as its value; unknown
            // options also consume a value and are then ignored.
            if (!option.equals("-help") && !option.equals("-console") && !option.equals("-wait")) {
                i++;
                if (i < args.length) value = args[i];
            }

            System.out.println(option + " " + value);
            switch (option) {
                case "-host":  if(!readHost(value)) return false; break;
                // printInfo returns false, so -help stops parsing and the constructor also prints
                // "Incorrect arguments".
                case "-help":  return printInfo("");
                case "-app":   if(!readAppName(value)) return false; break;
                case "-console":   GUI.ignore = true; break;
                case "-wait":   wait = 5000; break;
            }
        }
        return true;
    }

    @Override
    public void run() {
        // The window is opened only when a display is available and -console was not given;
        // without it, output goes to the console and the log.
        if(!GraphicsEnvironment.isHeadless() && !GUI.ignore) {
            GUI.gui = new SRUpdaterGUI(this);
            GUI.enabled = true;
        }

        Debugger.print("Updater[" + version + "] starting from host " + host);

        appName = getAppName();
        if(appName.isEmpty()) {
            Debugger.error("No file to update");
            return;
        }

        //GET MULTIPLE INSTANCES LOCK
        while(isLocked()) {
            Debugger.print("App is locked");
            signalApp();
            Utils.sleep(1000);
        }

        removeSignal();

        // Only a complete update gets the pause; every path that reaches the end of run exits with
        // status 0.
        if(update(appName)) {
            Debugger.print("-------------- COMPLETED -------------------");
            //WAIT BEFORE TERMINATE
            Utils.sleep(wait);
        }

        System.exit(0);
    }

    private boolean signalApp() {
        try {
            File f = new File("singleinstancesignal");
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            raf.close();
            return true;
        } catch (Exception e) {
            Debugger.error("Cannot create multiple instance signal file");
            return false;
        }
    }

    private boolean removeSignal() {
        try {
            File f = new File("singleinstancesignal");
            // Returns false when there was no signal file to delete.
            return f.delete();
        } catch (Exception e) {
            Debugger.error("Cannot remove multiple instance signal file");
            return false;
        }
    }

    //MULTIPLE INSTANCES LOCK
    private boolean isLocked() {
        try {
            File f = new File("singleinstancelock");
            // With no lock file, nothing can hold the lock.
            if(!f.exists()) return false;
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            // A non-null lock means no other process held it, so the stale file is released and
            // deleted.
            FileLock lock = raf.getChannel().tryLock();
            if (lock != null) {
                try {
                    lock.release();
                    raf.close();
                    f.delete();
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
            try { raf.close(); } catch (Exception e) { }
        } catch(OverlappingFileLockException e) {
            // Thrown when this JVM already holds a lock on the file, which also counts as locked.
            return true;
        } catch (Exception e) {
            Debugger.error("Unable to create Lock file");
            e.printStackTrace();
            return false;
        }
        // Reached when tryLock returned null, meaning another process holds the lock.
        return true;
    }

    private LinkedList<String> getAppList() {
        LinkedList<String> list = new LinkedList<>();

        // The server answers with names separated by semicolons, for example "app1;app2".
        String content = Utils.textFromURL(host + "updater.php?app=list");
        Debugger.print("App List:"+content);
        String applist[] = content.split(";");
        for(int i=0;i<applist.length;i++) {
            list.add(applist[i]);
        }
        return list;
    }

    private String getAppName() {
        // An app given with -app skips both the server list and the folder scan.
        if(!appName.isEmpty()) return appName;
        LinkedList<String> applist = getAppList();

        File folder = new File(".");
        File[] listOfFiles = folder.listFiles();

        for (File file : listOfFiles) {
            String filename;
            String current;
            if (file.isFile()) {
                //FIND THE FIRST ENTRY
                filename = file.getName();
                if(!filename.endsWith(".jar")) continue;
                // The updater's own jar is excluded, and "App.jar" is matched as "App".
                if(filename.endsWith("Updater.jar")) continue;
                current = filename.replace(".jar","");
                if(applist.contains(current)) {
                    return current;
                }
            }
        }
        return "";
    }

    private FileList getFiles(String appName) {
        FileList flist = new FileList();

        String content = Utils.textFromURL(host + "updater.php?app=" + appName);
        Debugger.print("File List:" + content);
        // Expected shape: "root|app1;file|App.jar|1024", where the first entry names the remote
        // folder and each later entry gives a name and byte size.
        String filelist[] = content.split(";");

        // A response with fewer than two entries, or a first entry that is not root, yields an
        // empty list whose root is null.
        if(filelist.length<2) return flist;
        String fields[] = filelist[0].split(Pattern.quote("|"));
        if(!fields[0].equals("root")) return flist;

        flist.root = fields[1];

        for(int i=1;i<filelist.length;i++) {
            Debugger.print(filelist[i]);
            fields = filelist[i].split(Pattern.quote("|"));
            // Entries with fewer than three fields or another tag are skipped.
            if (fields.length < 3) continue;
            if (!fields[0].equals("file")) continue;
            String fname = fields[1];
            long size = Utils.toLong(fields[2]);
            flist.files.add(new SRFile(fname, size));
        }


        return flist;
    }

    private boolean update(String appName) {
        FileList flist = getFiles(appName);

        //DOWNLOAD ALL FILES
        long cnt = 0;

        for (SRFile file : flist.files) {
            // For root "app1" and "App.jar" this gives host + "app1/App.jar".
            String url = host + flist.root + "/" + file.name;
            if (new FileDownloader().download(url, file)) cnt++;
            // Progress counts successes only; with 3 of 4 files done it shows 75.
            if (GUI.enabled) GUI.gui.progress((cnt / (double) flist.files.size()) * 100);

            Debugger.print("Downloaded [" + cnt + " / " + flist.files.size() + "]:" + file.name);
        }

        // An empty list counts as failure, so an update with nothing to fetch skips the pause.
        return cnt > 0 && cnt == flist.files.size();
    }

    private boolean readHost(String value) {
        if(value==null || value.isEmpty()) return printInfo("Incorrect option:host");
        if(value.length()<5) return printInfo("Host is not valid:"+value);
        host = Utils.hostURL(value);
        return true;
    }

    private boolean readAppName(String value) {
        // A trailing -app with no value arrives here as an empty string.
        if(value.isEmpty()) return printInfo("Incorrect option:app");
        this.appName=value;
        return true;
    }

    private boolean printInfo(String extra) {
        System.out.println(extra);

        String info = "Command line arguments;";
        info+="\n-app \t\t\t The name of application to be updated/installed";
        info+="\n-wait \t\t\t Wait before start app";
        info+="\n-host <hostname> \t The host name of monitoring application server.";
        info+="\n-console \t\t\t Run application on console mode (no use interface)";
        info+="\n";

        System.out.println(info);

        // Always false, so validators can return it to signal bad input.
        return false;
    }

    public static void main(String[] args) {
        new SRUpdater(args);
    }
}
