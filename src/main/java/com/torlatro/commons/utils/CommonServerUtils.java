/*
 * Server-side helpers: locale-aware number parsing and writing content as a single-entry zip
 * stream.
 */
package com.torlatro.commons.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public final class CommonServerUtils {

    public static final int CLIENT_PORT_AS_SERVER = 7968;

    public static final String ZIPPED_OUTPUT = "zip";

    /**
     * Parses with the default locale's format and accepts only if every character was consumed, so
     * 12abc and an empty string give null.
     */
    public static Double getNumericValue(String numberText) {
        NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
        ParsePosition position = new ParsePosition(0);
        Number number = f.parse(numberText, position);
        if (number == null || position.getIndex() != numberText.length()) {
            return null;
        }
        return number.doubleValue();
    }

    /**
     * Null is rejected before parsing.
     */
    public static boolean isNumeric(String value) {
        if (value == null) {
            return false;
        } else {
            return getNumericValue(value) != null;
        }
    }

    public static void streamAsZipped(String content, String entryName, OutputStream outputStream) throws IOException {
        zip(content.getBytes("UTF-8"), entryName, outputStream);
    }

    /**
     * Writes content as one entry; closing the zip stream also closes outputStream, so nothing
     * more can be written to it. closeQuietly covers the failure path, and the second close after
     * success does nothing.
     */
    public static void zip(byte[] content, String entryName, OutputStream outputStream) throws IOException {
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(outputStream);
            zipOutputStream.putNextEntry(new ZipEntry(entryName));
            zipOutputStream.write(content);

            zipOutputStream.closeEntry();
            zipOutputStream.close();
        } finally {
            IOUtils.closeQuietly(zipOutputStream);
        }
    }
}
