/*
 * Routes console output into a dated log file and, when a window exists, into its text areas. init
 * must run first: it creates the logs folder and replaces System.out and System.err with streams
 * whose print(String) also calls insert. insert sends text to the window's debug or error area,
 * then appends one timestamped line to logs/updater.txt.
 */
package com.beldelia.updater;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Debugger {
    public static SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    /**
     * Read when the class loads, which happens in init before the streams are replaced, so logging
     * failures go to the original error stream instead of back into insert.
     */
    private static final PrintStream console = System.err;

    public static void print(String text) {
        System.out.println(text);
    }
    public static boolean error(String text) {
        // Returns false so a caller can report a failure and return it in one statement.
        System.err.println(text);
        return false;
    }

    public static void init() {
        Utils.createFolderIfNotExist("logs");
        replaceSystemOut();
    }

    public static void insert(String text, boolean error) {
        if(GUI.gui!=null) {
            if (error) GUI.gui.error(text);
            else GUI.gui.debug(text);
        }

        try {
            String date = df.format(new Date());
            // Newlines become spaces so each call writes exactly one dated line.
            text = text.replaceAll("\n", " ");
            // Opened in append mode and closed after each write, so the log keeps growing across
            // runs.
            try (BufferedWriter output = new BufferedWriter(new FileWriter("logs/updater.txt", true))) {
                output.write(date + " " + text + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace(console);
        }

    }

    //REPLACE SYSTEM.ERR AND SYSTEM.OUT
    public static void replaceSystemOut() {
        System.setOut(new PrintStream(System.out){
            @Override
            public void print(String text) {
                super.print(text);
                Debugger.insert(text,false);
            }
        });
        System.setErr(new PrintStream(System.err){
            @Override
            public void print(String text) {
                super.print(text);
                Debugger.insert(text,true);
            }
        });
    }

}
