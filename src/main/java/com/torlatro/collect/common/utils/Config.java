/*
 * Reads application settings from the classpath resource /config.properties on first use and keeps
 * them in one static Properties object shared by every getter. Each getter passes its key constant
 * to getConfigurationProperty, which throws IllegalStateException when the key is absent. As a
 * result, a missing or unreadable file shows up as that exception on the first lookup, not when
 * the file is loaded.
 */
package com.torlatro.collect.common.utils;

import java.io.InputStream;
import java.util.Properties;

public final class Config {

    /**
     * Null until the first getConfig call; once set, it is never reloaded, even if loading failed.
     */
    private static Properties config;

    private static final String BUILD_NAME_PROPERTY = "conf.buildName";
    private static final String DATA_ROOT_FOLDER_NAME_PROPERTY = "conf.dataRootFolderName";
    private static final String PACKAGE_NAME_PROPERTY = "conf.packageName";

    private static final String MAIN_VERSION_VERSION_LABEL_PROPERTY = "conf.main.version.label";
    private static final String FULL_VERSION_VERSION_LABEL_PROPERTY = "conf.full.version.label";
    private static final String FULL_VERSION_VERSION_NUMBER_PROPERTY = "conf.full.version.number";

    private static final String COPYRIGHT_DATES_PROPERTY = "conf.copyright.dates";

    private static Properties getConfig() {
        if (config == null) {
            config = new Properties();
            // A missing resource yields a null stream, so load throws; the error is only printed
            // and the empty Properties is kept.
            try (InputStream is = Config.class.getResourceAsStream("/config.properties")) {
                config.load(is);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    public static String getConfigurationProperty(String key) {
        // Values come back through toString, so the caller always receives text or the exception,
        // never null.
        Object value = getConfig().get(key);
        if(value == null) {
            throw new IllegalStateException(key + " not found in the configuration!");
        } else {
            return value.toString();
        }
    }

    public static String getBuildName() {
        return getConfigurationProperty(BUILD_NAME_PROPERTY);
    }

    public static String getDataRootFolderName() {
        return getConfigurationProperty(DATA_ROOT_FOLDER_NAME_PROPERTY);
    }

    public static String getPackageName() {
        return getConfigurationProperty(PACKAGE_NAME_PROPERTY);
    }

    public static String getMainVersionLabel() {
        return getConfigurationProperty(MAIN_VERSION_VERSION_LABEL_PROPERTY);
    }

    public static String getFullVersionLabel() {
        return getConfigurationProperty(FULL_VERSION_VERSION_LABEL_PROPERTY);
    }

    public static String getFullVersionNumber() {
        return getConfigurationProperty(FULL_VERSION_VERSION_NUMBER_PROPERTY);
    }

    public static String getCopyrightDates() {
        return getConfigurationProperty(COPYRIGHT_DATES_PROPERTY);
    }
}
