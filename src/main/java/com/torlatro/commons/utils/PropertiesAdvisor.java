package com.torlatro.commons.utils;

/**
 * Supplies what a binary field (a file name in the submission) stands for in the long-format
 * data, for example the file's properties instead of its bare name.
 */
public interface PropertiesAdvisor {

	Object getBinaryFieldProperties(String formName, String fieldName, String value);

}
