package com.torlatro.collect.common.provider;

/**
 * Column names of the forms table (see BaseFormsProvider).
 */
public class BaseFormsProviderAPI {

    public static final class FormsColumns implements BaseColumns {

        private FormsColumns() {
        }

        public static final String DISPLAY_NAME = "displayName";
        public static final String DISPLAY_SUBTEXT = "displaySubtext";
        public static final String DESCRIPTION = "description";
        public static final String JR_FORM_ID = "jrFormId";
        public static final String JR_VERSION = "jrVersion";
        public static final String FORM_FILE_PATH = "formFilePath";
    }
}
