package com.torlatro.collect.common.tasks;

import com.torlatro.collect.common.listeners.FormDownloaderListener;

/**
 * What a forms download is asked to do, and who hears of its progress and outcome.
 */
public class BaseDownloadFormsTask {

    private final boolean installForms;
    private FormDownloaderListener downloaderListener;

    /**
     * @param installForms      install the forms at once, rather than keeping them as updates to
     *                          install later
     * @param installMediaFiles install the forms' media files with them (the form list carries
     *                          none, see DownloadFormListTask)
     * @param updatesOnly       the download only refreshes forms already on the device, which
     *                          needs nothing else here
     */
    public BaseDownloadFormsTask(boolean installForms, boolean installMediaFiles, boolean updatesOnly) {
        this.installForms = installForms;
    }

    public boolean isInstallForms() {
        return installForms;
    }

    public FormDownloaderListener getDownloaderListener() {
        return downloaderListener;
    }

    public void setDownloaderListener(FormDownloaderListener downloaderListener) {
        this.downloaderListener = downloaderListener;
    }
}
