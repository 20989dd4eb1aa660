package com.torlatro.collect.common.logic;

/**
 * This class stores the preview data of a question.
 * previewData - It could be the selected value of binary question
 * previewType - The type of question
 */

public class PreviewInfo {
    /**
     * Both fields are final, so an instance cannot change after construction; null values are
     * stored as given.
     */
    private final String previewData;
    private final PreviewType previewType;

    public PreviewInfo(String previewData, PreviewType previewType) {
        this.previewData = previewData;
        this.previewType = previewType;
    }

    public String getPreviewData() {
        return previewData;
    }

    public PreviewType getPreviewType() {
        return previewType;
    }
}
