/*
 * Updates or installs an application from the command line. The constructor parses the options
 * into host, appName and wait, and starts the thread only if parsing succeeds, so run always sees
 * the final option values. run works out which application to update and waits until the running
 * copy frees its lock file. It then fetches the file list from the host, downloads each file and
 * exits the JVM. The running application is asked to exit through a signal file and a lock file in
 * the working directory.
 */
package com.beldelia.updater;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class SRUpdater  extends Thread {

    /**
     * This is the pause in milliseconds after a successful update and before exiting; "-wait"
     * raises it to 5000.
     */
    private long wait = 100;
    
    private String host = "https://updates.example/files/downloads/";
    private String version = "0.116";
    
    /**
     * An empty value means "-app" was not given, and getAppName then searches the working
     * directory instead.
     */
    private String appName = "";
    
    public SRUpdater(String[] args){
        
        Debugger.init();
        
        // "-help" also ends up here, because printInfo always returns false, so asking for help
        // never starts an update.
        if (!parseArguments(args)) {
            
            printInfo("Incorrect arguments");

            return;
        }

        start();
        
    }
        
    private boolean parseArguments(String args[]) {

        for (int i = 0; i < args.length; i++) {

            String argument = args[i];

            // This stays empty when an option that needs a value is the last argument.
            String optValue = "";

            // all options except these flags take a value
            if (!argument.equals("-help") && !argument.equals("-console") && !argument.equals("-wait")) {
                // Unknown options also use up the next argument: with "-x a -console", "a" is
                // skipped and "-console" still applies.
                i++;
                if (i < args.length) {
                    optValue = args[i];
                }
            }
                       
            System.out.println(argument+" "+optValue);
            
            switch (argument) {

                    case "-help":
                        return printInfo("");

                    case "-wait":
                        wait = 5000;
                        break;
                        
                    case "-app":{
                        if(!readAppName(optValue)) return false;
                        break;
                    }   
                    
                    case "-host":
                    {
                        if(!readHost(optValue)) return false;
                        break;
                    }
                    
                    case "-console":
                        GUI.ignore = true;
                        break;
            }
        }

        return true;
    }

    
    @Override
    public void run() {
                
        // The GUI is created only when a display exists and "-console" was not given.
        if (!GraphicsEnvironment.isHeadless() && !GUI.ignore) {

            GUI.gui = new SRUpdaterGUI(this);
            GUI.enabled = true;
        }
        
        Debugger.print("Updater["+version+"] starting from host "+host);
                        
        appName = getAppName();
        
        if(appName.isEmpty()){
            Debugger.error("No file to update");
            return;
        }
        
        // ask the running app to exit and wait until it releases its lock
        while(isLocked()){
            Debugger.print("App is locked");
            signalApp();
            Utils.sleep(1000);
        }

        // This runs once the lock is free; the result of the delete is ignored.
        removeSignal();
        
        
        if (update(appName)) {

            Debugger.print("-------------- COMPLETED -------------------");
            
            Utils.sleep(wait);
        }
        
        // The JVM exits with status 0 whether or not the update succeeded.
        System.exit(0);
    }

    /**
     * The existence of the file is the signal: it is created or opened, nothing is written, and it
     * is closed again.
     */
    private boolean signalApp(){
        
        try{
                    
            File signal = new File("singleinstancesignal");
        
            RandomAccessFile raf = new RandomAccessFile(signal, "rw");
            
            raf.close();
            
            return true;
        
        }catch(Exception e){
            Debugger.error("Cannot create multiple instance signal file");
            return false;
        }        
    }
    
    private boolean removeSignal(){
        
        try{
        
            File signal = new File("singleinstancesignal");
        
            return signal.delete();        
        
        }catch(Exception e){
            Debugger.error("Cannot remove multiple instance signal file");
            return false;
        }        
    }
            
    /**
     * Returns true only while the lock file exists and is held elsewhere. If tryLock succeeds,
     * nobody holds the lock, so the file is released, closed and deleted, and the app counts as
     * unlocked. A null from tryLock means another process holds it. An
     * OverlappingFileLockException means this JVM already holds an overlapping lock. Any other
     * error reports unlocked.
     */
    private boolean isLocked(){
                
        try{
        
            File lock = new File("singleinstancelock");

            if(!lock.exists()) return false;


            RandomAccessFile raf = new RandomAccessFile(lock, "rw");

            FileLock flock = raf.getChannel().tryLock();

            if(flock != null){
                try{                        
                    flock.release();
                    raf.close();
                    lock.delete();
                    return false;
                }catch(Exception e){
                    return false;
                }
            }else{
                try{
                    raf.close();
                }catch(Exception e){
                }
            }            

            return true;        
        
        }catch(OverlappingFileLockException e){
        
            return true;
        
        }catch(Exception e){
        
            Debugger.error("Unable to create Lock file");
            e.printStackTrace();
            return false;
        
        }
        
    }
    
    /**
     * The reply is split on ';' and each piece becomes one entry, so an empty reply gives a single
     * empty entry.
     */
    private LinkedList<String> getAppList(){
        
        LinkedList<String> list = new LinkedList<>();
        
        String address = host+"updater.php?app=list";
        
        String str = Utils.textFromURL(address);
        
        Debugger.print("App List:"+str);
        
        String[] apps = str.split(";");
        
        for(int i=0;i<apps.length;i++){
            
            list.add(apps[i]);
            
        }
        
        return list;
        
    }
    
    
    /**
     * Returns the first regular .jar file, in listFiles order, whose name without ".jar" appears
     * in the server list. For example, "Monitor.jar" matches the entry "Monitor".
     */
    private String getAppName(){
        
        if(!appName.isEmpty()) return appName;
        
        LinkedList<String> apps = getAppList();
        
        File folder = new File(".");
        
        for(File file : folder.listFiles()){
            
            if(!file.isFile()) continue;
            
            String name = file.getName();

            if(!name.endsWith(".jar")) continue;

            // This skips any name ending in Updater.jar, such as "SRUpdater.jar".
            if(name.endsWith("Updater.jar")) continue;
            
            name = name.replace(".jar", "");
            
            if(apps.contains(name)) return name;
            
            
        }
        
        return "";
        
    }
    
    /**
     * The expected reply is "root|<folder>" followed by ';'-separated "file|<name>|<size>"
     * records. For example, "root|app1;file|lib/a.jar|1024" gives root "app1" and one file
     * "lib/a.jar" of size 1024. A reply with fewer than two records, or whose first record is not
     * tagged root, yields an empty list.
     */
    private FileList getFiles(String app){
        
        FileList list = new FileList();
        
        String address = host+"updater.php?app="+app;
        
        String str = Utils.textFromURL(address);
        
        Debugger.print("File List:"+str);
        
        String[] data = str.split(";");
        
        String[] fields;
        
        if(data.length < 2) return list;
               
        
        fields = data[0].split(Pattern.quote("|"));
        
        if(!fields[0].equals("root")) return list;
            
        list.root = fields[1];
        
        
        for(int i=1;i<data.length;i++){
        
            Debugger.print(data[i]);
            
            fields = data[i].split(Pattern.quote("|"));

            // Records that are too short or have a different tag are skipped without stopping the
            // loop.
            if(fields.length < 3) continue;
            if(!fields[0].equals("file")) continue;

            String name = fields[1];
            // Names that would resolve outside the working directory are dropped from the list.
            if(!isInsideFolder(name)){
                Debugger.error("File is outside of application folder:"+name);
                continue;
            }
            long size = Utils.toLong(fields[2]);
            list.files.add(new SRFile(name,size));
        
        }
        
        return list;
        
    }
    
    /**
     * Both paths are made canonical, so a name like "../x" resolves outside the base and is
     * rejected. The base directory itself is also refused, as are empty names and any exception.
     */
    private boolean isInsideFolder(String name){
        
        if(name == null || name.isEmpty()) return false;
        
        try{
            File base = new File(".").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        }catch(Exception e){
            return false;
        }
    }
    
    /**
     * Downloads each listed file from host + root + "/" + name and counts the successes.
     */
    private boolean update(String app){
                
        FileList list = getFiles(app);
                
        long total = 0;
        
        for(SRFile file : list.files){
            
            String address = host+list.root+"/"+file.name;
        
            if(new FileDownloader().download(address,file)) total++;
            
            // Progress is the share of successes so far: 3 of 4 files gives 75.0.
            if(GUI.enabled) GUI.gui.progress((total / (double) list.files.size()) * 100.0);
            
            Debugger.print("Downloaded ["+total+" / "+list.files.size()+"]:"+file.name);

        }        
     
        // Succeeds only if there was at least one file and every download worked; an empty list
        // returns false, so no completion message or wait follows.
        return total > 0 && total == list.files.size();
        
    }
    
    
    private boolean readHost(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return printInfo("Incorrect option:host");
        }

        // Host values shorter than five characters are rejected.
        if (hostname.length() < 5) {
            return printInfo("Host is not valid:" + hostname);
        }

        host = Utils.hostURL(hostname);
        return true;
    }

    private boolean readAppName(String app){
        
        if(app.isEmpty()){
            return printInfo("Incorrect option:app");
        }
        
        // A name set here makes getAppName skip the server lookup.
        appName = app;
        
        return true;
    }
        
    /**
     * Prints the message and the usage text, then returns false so callers can return it directly
     * as a parse failure.
     */
    private boolean printInfo(String extra) {
        
        System.out.println(extra);
        
        String out = "Command line arguments;";
        
        out += "\n-app \t\t\t The name of application to be updated/installed";
        out += "\n-wait \t\t\t Wait before start app";
        out += "\n-host <hostname> \t The host name of monitoring application server.";
        out += "\n-console \t\t\t Run application on console mode (no use interface)";
        out += "\n";
        
        System.out.println(out);
        
        return false;
    }
    
    public static void main(String args[]){
        
        new SRUpdater(args);
        
    }
    
}
