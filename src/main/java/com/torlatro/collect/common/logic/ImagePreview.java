package com.torlatro.collect.common.logic;

/**
 * An image answer's preview for the hierarchy page: a PNG as base64, with the size to show it at
 * in the page.
 */
public class ImagePreview {
    private final String base64EncodedImage;
    private final int imageWidth;
    private final int imageHeight;

    public ImagePreview(String base64EncodedImage, int imageWidth, int imageHeight) {
        this.base64EncodedImage = base64EncodedImage;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public String getBase64EncodedImage() {
        return base64EncodedImage;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }
}
