/*
 * Device configuration from the server: form ids to fetch, whether to include the cases dataset,
 * extra instructions, and Base64-encoded encrypted settings. The download task treats an empty
 * bundle as no bundle.
 */
package com.torlatro.collect.android.quicksetup;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The JSON sent by the server should be parsed with this class when downloading
 * and setting new device configurations.
 */
public class DeviceConfigurationBundle {

    /**
     * Gson fills these fields by name, so renaming a field changes the JSON key it reads.
     */
    private Set<String> formIds;
    private boolean includeCasesDataset;
    private String extraInstructions;
    private String base64EncryptedSettings;

    /**
     * True only when the cases flag is false, formIds is null or empty, and both strings are null,
     * empty or whitespace. Example: an empty set, "  " instructions and no settings counts as
     * empty.
     */
    public boolean isEmpty() {
        return !this.includeCasesDataset &&
                (formIds == null || formIds.isEmpty()) &&
                (StringUtils.isBlank(this.extraInstructions)) &&
                (StringUtils.isBlank(this.base64EncryptedSettings));
    }

    // GETTERS

    public String getBase64EncryptedSettings() {
        return base64EncryptedSettings;
    }

    public String getExtraInstructions() {
        return extraInstructions;
    }

    public Set<String> getFormIds() {
        return formIds;
    }

    public boolean isIncludeCasesDataset() {
        return includeCasesDataset;
    }

    // SETTERS

    public void setBase64EncryptedSettings(String base64EncryptedSettings) {
        this.base64EncryptedSettings = base64EncryptedSettings;
    }

    public void setExtraInstructions(String extraInstructions) {
        this.extraInstructions = extraInstructions;
    }

    public void setFormIds(Set<String> formIds) {
        this.formIds = formIds;
    }

    public void setIncludeCasesDataset(boolean includeCasesDataset) {
        this.includeCasesDataset = includeCasesDataset;
    }

}
