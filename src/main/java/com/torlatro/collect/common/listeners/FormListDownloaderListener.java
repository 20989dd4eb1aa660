package com.torlatro.collect.common.listeners;

import com.torlatro.collect.common.logic.FormsAndGroupsDetails;

/**
 * Told when the server's form list has been fetched.
 */
public interface FormListDownloaderListener {

    void formListDownloadingComplete(FormsAndGroupsDetails formsAndGroups);
}
