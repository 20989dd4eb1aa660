/*
 * Callback for each entry read from a ZipInputStream, plus a cleanup hook given a logger.
 */
package com.torlatro.commons.utils;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public interface ZipEntryHandler {

    public void cleanUp(MessageLogger logger);

    public boolean handleZipEntry(ZipEntry zipEntry, ZipInputStream zin, MessageLogger logger) throws IOException;
}
