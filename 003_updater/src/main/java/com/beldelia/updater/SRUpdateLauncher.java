/*
 * Downloads the newest updater jar from the default host, or from the host given after "-host",
 * and then runs it with the same arguments. All of the work happens in the constructor, and main
 * only builds the object.
 */
package com.beldelia.updater;

import java.util.Arrays;

public class SRUpdateLauncher extends Thread{
        
    private String host = "https://updates.example/files/downloads/";
        
    public SRUpdateLauncher(String[] args){
        
        int hostIndex = Arrays.asList(args).indexOf("-host");
        
        // The bounds check ignores a trailing "-host" that has no value after it, so the default
        // host stays in use.
        if(hostIndex >= 0 && hostIndex + 1 < args.length){
            host = Utils.hostURL(args[hostIndex + 1]);
        }
                    
        String address = host+"updater/latest/Updater.jar";
                
        boolean result = new FileDownloader().download(address,new SRFile("Updater.jar",-1));
        
        if(!result){
            System.err.println("Cannot download from:"+address);
            // If the download fails, nothing is launched.
            return;
        }
        
        // Every original argument, "-host" included, is passed on to the downloaded jar.
        String appCommand = "Updater.jar "+String.join(" ", args);
        
        Debugger.print("Running:"+appCommand);
        
        Utils.runJar(appCommand);
        
                
    }
    
    
    
    public static void main(String[] args){
        
        new SRUpdateLauncher(args);
        
    }
    
}
