/*
 * Pairs a filename with a long timestamp as a mutable bean, built empty or from both values, and
 * orders instances by filename alone.
 */
package com.torlatro.commons.attachments.json;

public class FileInfo implements Comparable<FileInfo> {

    private String filename;
    private long timestamp;

    public FileInfo() {
    }

    public FileInfo(String filename, long timestamp) {
        this();
        setFilename(filename);
        setTimestamp(timestamp);
    }

    @Override
    public int compareTo(FileInfo rhs) {
        // Uses String.compareTo on filenames only, so "a.jpg" sorts before "b.jpg" whatever the
        // timestamps; a null filename on either side throws NullPointerException.
        return getFilename().compareTo(rhs.getFilename());
    }

    public String getFilename() {
        return this.filename;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
