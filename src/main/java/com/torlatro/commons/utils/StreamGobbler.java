package com.torlatro.commons.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;

/**
 * Processes a stream sent to STDOUT or STDERR of a process.
 */
public class StreamGobbler extends Observable implements Runnable {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** The thread if start has been called. */
    private Thread thread;

    /** The number of lines appended to content. */
    private int linesAppended = 0;

    /** The input stream to gobble (not closed; presume this is the caller's responsibility). */
    private InputStream inputStream;

    /** The content gobbled off the stream so far. */
    private List<String> content;

    /** Optional logger if we want each text transferred forward to the logging framework. */
    private Logger logger;

    /**
     * Creates a StreamGobbler that collects output in a content instance variable.
     */
    public StreamGobbler(InputStream inputStream) {
        this(inputStream, new ArrayList<String>(), null);
    }

    /**
     * Creates a StreamGobbler that optionally writes output lines to content. If logger is provided, gobbled lines are written to this logger.
     * Lines are passed to logger.warn().
     */
    public StreamGobbler(InputStream inputStream, List<String> content, Logger logger) {
        this(inputStream, content, logger, null);
    }

    /**
     * Creates a StreamGobbler that optionally writes output lines to content and an observer. If logger is provided, gobbled lines are written
     * to this logger. Lines are passed to logger.warn().
     */
    public StreamGobbler(InputStream inputStream, List<String> content, Logger logger, Observer observer) {
        this.inputStream = inputStream;
        this.content = content;
        this.logger = logger;

        if (observer != null) {
            this.addObserver(observer);
        }
    }

    /**
     * Creates a new StreamGobbler and calls its start().
     */
    public static StreamGobbler startCapturing(InputStream inputStream, List<String> content, Logger logger) {
        return startCapturing(inputStream, content, logger, null);
    }

    /**
     * Creates a new StreamGobbler and calls its start().
     */
    public static StreamGobbler startCapturing(InputStream inputStream, List<String> content, Logger logger, Observer observer) {
        StreamGobbler streamGobbler = new StreamGobbler(inputStream, content, logger, observer);
        streamGobbler.start();
        return streamGobbler;
    }

    public List<String> getContent() {
        return this.content;
    }

    public String getContentAsString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : this.content) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(LINE_SEPARATOR);
            }
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    public int getLinesAppended() {
        return this.linesAppended;
    }

    public void join() throws InterruptedException {
        if (this.thread != null) {
            this.thread.join();
        }
    }

    @Override
    public void run() {
        try {
            InputStreamReader inputStreamReader  = new InputStreamReader(this.inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String currentLine;
            while ((currentLine = bufferedReader.readLine()) != null) {
                this.content.add(currentLine);
                this.linesAppended++;
                if (this.logger != null) {
                    this.logger.warn(currentLine);
                }
                // If any observers are listening, pass them the line.
                if (this.countObservers() > 0) {
                    this.setChanged();
                    this.notifyObservers(currentLine);
                }
            }
        } catch (IOException e) {
            // Ignored; the observers are still told below that the stream has ended.
        } finally {
            // Even if an error occurred, tell the observers we're done.
            if (this.countObservers() > 0) {
                this.setChanged();
                this.notifyObservers(null);
            }
        }
    }

    public void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }
}
