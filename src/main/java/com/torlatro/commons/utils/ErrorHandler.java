/*
 * Defines a provider of message strings for error and status cases. Each method returns the text
 * for one case, with any argument available for use in the message.
 */
package com.torlatro.commons.utils;

import org.elrovex.core.model.FormIndex;

public interface ErrorHandler
	{

	public abstract String ext_conflicting_columns_error(String nameA_OldValue);

	public abstract String ext_file_no_data_error();

	public abstract String ext_import_csv_missing_error(String csvName);

	/**
	 * Methods without parameters return a fixed message for their case.
	 */
	public abstract String ext_not_initialized_error();

	public abstract String ext_search_bad_function_error(String functionName);

	public abstract String ext_search_generic_error(String message);

	public abstract String ext_search_return_error(String searchError);

	public abstract String ext_search_wrong_arguments_error();

	public abstract String ext_search_wrong_function_error(String functionName);

	public abstract String ext_sortBy_numeric_error(String value);

	public abstract String fs_create_media_folder_error(String fileName);

	public abstract String fs_delete_media_path_if_file_error(String mediaPath);

	public abstract String impose_speed_limit_message(String sampleTimeString);

	public abstract String invalid_answer_error();

	public abstract String required_answer_error();

	public abstract String resume_point_failed(String message);
	
	public abstract String resume_point_not_found();

	public abstract String resume_point_not_valid(String resumePoint);

	/**
	 * The only method taking a model type rather than a string: a FormIndex from the ElroVex core
	 * model.
	 */
	public abstract String survey_field_list_error(FormIndex dataIndex);

	}
