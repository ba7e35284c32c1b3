/*
 * Runs a script named by the first command-line argument from the JVM's working directory as a
 * child process, discards its output and waits for it to exit, logging its PID and exit code
 * through Debugger. Any exception is caught and only its message is logged.
 */
package com.beldelia.updater;

import java.io.File;
import java.nio.file.Path;

public class SRScriptCaller {
	
	public SRScriptCaller(String[] args) {
		if(args.length < 1) {
			System.err.println("Incorrect parameters");
			return;
		}
		call(args[0]);
	}
	
	private void call(String scriptName) {
		try {
			// An empty path made absolute gives the working directory, which serves as both the
			// script's location and the child's directory.
			String wDir = Path.of("").toAbsolutePath().toString();
			File dir = new File(wDir);
			Debugger.print("WDir:" + wDir);
			ProcessBuilder pb = new ProcessBuilder(wDir + "/" + scriptName);
			pb.directory(dir);
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
			Process pr = pb.start();
			Debugger.print("PID:" + pr.pid());
			Debugger.print("IsAlive:" + pr.isAlive());
			Debugger.print("Waiting...");
			// Blocks until the script exits; a nonzero code is only logged.
			int result = pr.waitFor();
			Debugger.print("Call Completed:" + result);
		} catch (Exception e) {
			Debugger.error(e.getMessage());
		}
	}
	
	public static void main(String[] args) {
		new SRScriptCaller(args);
	}

}
