/*
 * Holds four restriction flags as boxed Booleans, set and read through plain accessors. Each flag
 * stays null until its setter runs, so a caller that unboxes a getter's result before the setter
 * has run gets a NullPointerException.
 */
package com.torlatro.collect.android.workspace;

public class WorkspaceRestrictions {

    private Boolean dedicatedWorkspaceRequired;
    private Boolean disallowOutsideAccess;
    private Boolean disallowTransferOfControl;
    private Boolean enterpriseAccount;

    public Boolean isDedicatedWorkspaceRequired() {
        return dedicatedWorkspaceRequired;
    }

    public Boolean isDisallowOutsideAccess() {
        return disallowOutsideAccess;
    }

    public Boolean isDisallowTransferOfControl() {
        return disallowTransferOfControl;
    }

    /**
     * Reads the enterpriseAccount field. Its setter is setEnterpriseAccount, which does not mirror
     * this getter's name.
     */
    public Boolean isEnterpriseAccountEnabled() {
        return enterpriseAccount;
    }

    public void setDedicatedWorkspaceRequired(Boolean dedicatedWorkspaceRequired) {
        this.dedicatedWorkspaceRequired = dedicatedWorkspaceRequired;
    }

    public void setDisallowOutsideAccess(Boolean disallowOutsideAccess) {
        this.disallowOutsideAccess = disallowOutsideAccess;
    }

    public void setDisallowTransferOfControl(Boolean disallowTransferOfControl) {
        this.disallowTransferOfControl = disallowTransferOfControl;
    }

    public void setEnterpriseAccount(Boolean enterpriseAccount) {
        this.enterpriseAccount = enterpriseAccount;
    }
}
