/*
 * Handles each zip entry by delegating to ZipUtils.doExtractInTheSameFolder with the source zip
 * file and the directory-structure flag. cleanUp optionally deletes that file.
 */
package com.torlatro.commons.utils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipEntryHandlerFileSourceImpl implements ZipEntryHandler {

    private final File zipFile;

    private final boolean preserveDirectoryStructure;

    private final boolean deleteAfterwards;

    public ZipEntryHandlerFileSourceImpl(File zipFile, boolean preserveDirectoryStructure, boolean deleteAfterwards) {
        this.zipFile = zipFile;
        this.preserveDirectoryStructure = preserveDirectoryStructure;
        this.deleteAfterwards = deleteAfterwards;
    }

    @Override
    public void cleanUp(MessageLogger logger) {
        // Deletion happens only when the flag was set at construction, and its outcome is reported
        // through the logger.
        if (deleteAfterwards) {
            CommonFileUtils.deleteAndReport(zipFile, logger);
        }
    }

    @Override
    public boolean handleZipEntry(ZipEntry ze, ZipInputStream zin, MessageLogger logger) throws IOException {
        ZipUtils.doExtractInTheSameFolder(zipFile, zin, ze, preserveDirectoryStructure, logger);
        // Returns true for every entry; extraction failures surface only as an IOException.
        return true;
    }
}
