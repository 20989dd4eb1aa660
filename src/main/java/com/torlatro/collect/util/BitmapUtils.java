package com.torlatro.collect.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.raltalor.collect.android.utilities.FileUtils;

public class BitmapUtils {

    /**
     * Takes a path to an image and a maximum width, and returns a bitmap that has been scaled
     * in case its width is bigger than the maximum width.
     * If the original bitmap wasn't bigger than the maximum width, it is returned normally
     * 
     * @param imagePath, the path to the image to be converted to bitmap
     * @param maxWidth, the maximum allowed width that the bitmap can have
     * @return the bitmap after scaling it to have a width equal to maxWidth, or null if the image could not be loaded
     */

    public static Bitmap getScaledBitmap(String imagePath, int maxWidth) {

        // The full image is decoded at its original size with default options. A null result is
        // returned as null.
        Bitmap bitmap = FileUtils.getBitmap(imagePath, new BitmapFactory.Options());

        if (bitmap != null) {

            // Dimensions of the original image
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            /*
             * In case the width of the bitmap is bigger than the maximum width, the bitmap
             * is scaled to have the maximum width while keeping the aspect ratio.
             * If the width of the original bitmap is less than the maximum width, the method will
             * return the original bitmap without scaling.
             */

            if (width > maxWidth) {

                // Height is divided by the same ratio to keep the aspect ratio. For 3000×2000 with
                // maxWidth 1000 the ratio is 3.0, giving 1000×666 because the cast truncates.
                // maxWidth must be positive, or createScaledBitmap rejects the width.
                double scalingRatio = width / (double) maxWidth;
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, (int) (height / scalingRatio),
                        false);
            }

        }

        return bitmap;
    }

}
