/*
 * Small file helpers: deleting with a logged outcome and taking a name without its extension.
 */
package com.torlatro.commons.utils;

import java.io.File;

public final class CommonFileUtils {

    /**
     * No-op for null or missing files; a failed delete is retried at JVM exit.
     */
    public static void deleteAndReport(File file, MessageLogger logger) {
        if (file != null && file.exists()) {
            if (!file.delete()) {
                logger.warn(file.getAbsolutePath() + " will be deleted upon exit.");
                file.deleteOnExit();
            } else {
                logger.info(file.getAbsolutePath() + " has been deleted.");
            }
        }
    }

    /**
     * Cuts at the last dot: a.b.txt gives a.b and .hidden gives an empty string.
     */
    public static String getNameOnly(File uploadedFile) {
        String name = uploadedFile.getName();
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        return name;
    }

}
