/*
 * An immutable pair: a form id and the version of its downloaded update, as returned by
 * BaseFormUpdateUtils.getUpdateInfo.
 */
package com.torlatro.collect.common.update;

public class UpdateInfo {

    private final String formId;
    private final String formVersion;

    public UpdateInfo(String formId, String formVersion) {
        this.formId = formId;
        this.formVersion = formVersion;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormVersion() {
        return formVersion;
    }
}
