package com.torlatro.commons.script;

import com.torlatro.commons.utils.StreamGobbler;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs a command line (split at white space, no shell) and hands its console output, standard
 * error included, line by line to the observer.
 */
public class ScriptExecutorImpl {

	private final ProcessObserver processObserver;

	public ScriptExecutorImpl(ProcessObserver processObserver) {
		this.processObserver = processObserver;
	}

	/**
	 * Waits for the command to end. A null working directory means the current one.
	 */
	public void executeScript(String command, File workingDirectory) throws ScriptExecutionException {
		try {
			Process process = new ProcessBuilder(command.trim().split("\\s+")).directory(workingDirectory)
					.redirectErrorStream(true).start();
			StreamGobbler gobbler = StreamGobbler.startCapturing(process.getInputStream(), new ArrayList<String>(), null,
					processObserver);
			int exitCode = process.waitFor();
			gobbler.join();
			if (exitCode != 0) {
				throw new ScriptExecutionException(command + " ended with exit code " + exitCode, null);
			}
		} catch (ScriptExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new ScriptExecutionException("Cannot run " + command + ": " + e.getMessage(), e);
		}
	}

}
