package com.torlatro.collect.common.listeners;

import com.torlatro.collect.common.logic.FormDetails;

import java.util.HashMap;

/**
 * Progress of a forms download, and its outcome: a message for each form.
 */
public interface FormDownloaderListener {

    void progressUpdate(String currentFile, int progress, int total);

    void formsDownloadingComplete(HashMap<FormDetails, String> result);
}
