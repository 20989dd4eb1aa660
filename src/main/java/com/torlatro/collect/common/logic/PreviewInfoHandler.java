package com.torlatro.collect.common.logic;

/**
 * Supplies image previews for preview info and the label of the preview button.
 */
public interface PreviewInfoHandler {
    ImagePreview getImagePreview(PreviewInfo previewInfo);

    String getPreviewButtonLabel();
}
