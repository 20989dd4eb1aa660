package com.torlatro.commons.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Collects the console lines of one command as its StreamGobbler reads them; a null line marks
 * the end of the output.
 */
public class ProcessObserver implements Observer {

	private final String command;
	private final List<String> consoleOutput = new ArrayList<String>();

	public ProcessObserver(String command) {
		this.command = command;
	}

	@Override
	public synchronized void update(Observable gobbler, Object line) {
		if (line != null) {
			consoleOutput.add((String) line);
		}
	}

	public synchronized List<String> getConsoleOutput() {
		return new ArrayList<String>(consoleOutput);
	}

	@Override
	public String toString() {
		return command;
	}

}
