/*
 * Supplies the user-facing text for the messages named by the ErrorHandler interface, so code that
 * only knows that interface can report problems in the app's current language. Every method looks
 * up one Android string resource through the Collect application singleton. Where a method takes
 * an argument, that argument is passed to getString as the only format argument. No state is kept,
 * so calls can come in any order, but each one needs the Collect instance to exist already.
 */
package com.torlatro.collect.report;

import com.torlatro.collect.android.R;
import com.torlatro.commons.utils.ErrorHandler;

import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.application.Collect;

/**
 * Has no fields, so one instance can be shared, and its results change only with the string
 * resources and the active locale.
 */
public class CollectErrorHandler implements ErrorHandler {

    @Override
    public String survey_field_list_error(FormIndex formIndex) {
        return Collect.getInstance().getString(R.string
                .survey_field_list_error, formIndex.getReference().toString(false));
    }

    @Override
    public String invalid_answer_error() {
        return Collect.getInstance().getString(R.string
                .invalid_answer_error);
    }

    @Override
    public String required_answer_error() {
        return Collect.getInstance().getString(R.string
                .required_answer_error);
    }

    @Override
    public String fs_delete_media_path_if_file_error(String path) {
        return Collect.getInstance().getString(R.string
                .fs_delete_media_path_if_file_error, path);
    }

    @Override
    public String fs_create_media_folder_error(String path) {
        return Collect.getInstance().getString(R.string
                .fs_create_media_folder_error, path);
    }

    @Override
    public String ext_not_initialized_error() {
        return Collect.getInstance().getString(R.string
                .ext_not_initialized_error);
    }

    @Override
    public String ext_import_csv_missing_error(String errorMessage) {
        return Collect.getInstance().getString(R.string
                .ext_import_csv_missing_error, errorMessage);
    }

    @Override
    public String ext_conflicting_columns_error(String invalidColumns) {
        return Collect.getInstance().getString(R.string
                .ext_conflicting_columns_error, invalidColumns);
    }

    @Override
    public String ext_sortBy_numeric_error(String errorMessage) {
        return Collect.getInstance().getString(R.string
                .ext_sortBy_numeric_error, errorMessage);
    }

    @Override
    public String ext_search_wrong_arguments_error() {
        return Collect.getInstance().getString(R.string
                .ext_search_wrong_arguments_error);
    }

    @Override
    public String ext_file_no_data_error() {
        return Collect.getInstance().getString(R.string
                .ext_file_no_data_error);
    }

    @Override
    public String ext_search_return_error(String errorMessage) {
        return Collect.getInstance().getString(R.string
                .ext_search_return_error, errorMessage);
    }

    @Override
    public String ext_search_wrong_function_error(String customFunction) {
        return Collect.getInstance().getString(R.string
                .ext_search_wrong_function_error, customFunction);
    }

    @Override
    public String ext_search_bad_function_error(String wrongFunctions) {
        return Collect.getInstance().getString(R.string
                .ext_search_bad_function_error, wrongFunctions);
    }

    @Override
    public String ext_search_generic_error(String message) {
        return Collect.getInstance().getString(R.string.ext_search_generic_error, message);
    }

    @Override
    public String impose_speed_limit_message(String formattedTime) {
        return Collect.getInstance().getString(R.string.impose_speed_limit_message, formattedTime);
    }

    @Override
    public String resume_point_not_found() {
        return Collect.getInstance().getString(R.string.resume_point_not_found);
    }

    @Override
    public String resume_point_not_valid(String resumePoint) {
        return Collect.getInstance().getString(R.string.resume_point_not_valid, resumePoint);
    }

    /**
     * The message is only placed into the shown text and is not checked here.
     */
    @Override
    public String resume_point_failed(String message) {
        return Collect.getInstance().getString(R.string.resume_point_failed, message);
    }
}
