/*
 * Holds helpers for recovering saved form instances. FormInfo and OrphanSavePoint are immutable
 * holders that tie a save point file to its form's details and instance name. SavePointFileFilter
 * picks the save point files out of a folder listing, and getXMLDocument parses such an XML file
 * into a kXML document.
 */
package com.torlatro.collect.common.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.xmlpull.v1.XmlPullParserException;

public class BaseRecoveryUtils {
    private static final String TAG = "RecoveryUtils";

    /**
     * Fields are set once in the constructor without checks, so any getter may return null if null
     * was passed in.
     */
    public static class FormInfo {
        private final String formName;
        private final String formPath;
        private final String formId;
        private final String formVersion;
        private final String submissionUrl;

        public FormInfo(String formName, String formPath, String formId, String formVersion, String submissionUrl) {
            this.formName = formName;
            this.formPath = formPath;
            this.formId = formId;
            this.formVersion = formVersion;
            this.submissionUrl = submissionUrl;
        }

        public String getFormId() {
            return formId;
        }

        public String getFormName() {
            return formName;
        }

        public String getFormPath() {
            return formPath;
        }

        public String getFormVersion() {
            return formVersion;
        }

        public String getSubmissionUrl() {
            return submissionUrl;
        }
    }

    /**
     * This class holds information about an orphaned save point.
     */
    public static class OrphanSavePoint {
        private final File savePointFile;
        private final FormInfo formInfo;
        private final String instanceName;

        /**
         * Stores the references as given and does not copy or check them.
         */
        public OrphanSavePoint(File savePointFile, FormInfo formInfo, String instanceName) {
            this.savePointFile = savePointFile;
            this.formInfo = formInfo;
            this.instanceName = instanceName;
        }

        public FormInfo getFormInfo() {
            return formInfo;
        }

        public String getInstanceName() {
            return instanceName;
        }

        public File getSavePointFile() {
            return savePointFile;
        }
    }

    /**
     * Filter for save point files.
     */
    public static class SavePointFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Directories are rejected even when their name matches, and lowercasing lets names
            // such as "A.XML.SAVE" match too.
            return !file.isDirectory()
                    && file.getName().toLowerCase().endsWith(".xml.save");
        }
    }

    /**
     * Parse and read errors propagate to the caller, so a partly built document is never returned.
     */
    public static Document getXMLDocument(File xmlInstanceFile) throws XmlPullParserException, IOException {
        Document document = new Document();
        FileInputStream fis = null;

        try {
            KXmlParser parser = new KXmlParser();
            fis = new FileInputStream(xmlInstanceFile);
            parser.setInput(fis, "UTF-8");
            // Enabled after setInput but before parse, because pull parsers accept this feature
            // only before parsing starts.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);

            document.parse(parser);
        } finally {
            // Runs on both success and failure; if opening the file threw, fis is still null,
            // which closeQuietly ignores.
            IOUtils.closeQuietly(fis);
        }

        return document;
    }
}
