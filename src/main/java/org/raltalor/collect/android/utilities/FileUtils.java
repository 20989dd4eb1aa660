package org.raltalor.collect.android.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torlatro.collect.common.utils.BaseFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.raltalor.collect.android.application.Collect;

/**
 * File helpers of the app (BaseFileUtils plus the Android side).
 */
public class FileUtils extends BaseFileUtils {

    /**
     * Makes sure the folder exists, creating it with its parents when missing.
     *
     * @throws IOException when a file stands at that path or the folder cannot be created
     */
    public static void checkMediaPath(File mediaFolder) throws IOException {
        if (mediaFolder.exists() && !mediaFolder.isDirectory()) {
            throw new IOException("The media folder is already there and is a file: " + mediaFolder.getAbsolutePath());
        }
        if (!mediaFolder.exists() && !mediaFolder.mkdirs()) {
            throw new IOException("Cannot create the media folder: " + mediaFolder.getAbsolutePath());
        }
    }

    /**
     * Saves what the URL answers into the file, with the app's HTTP context (cookies and
     * credentials).
     *
     * @throws IOException when the answer is not 200 or cannot be written
     */
    public static void downloadFile(File file, String url) throws Exception {
        try (CloseableHttpResponse response = WebUtils.createHttpClient().execute(
                WebUtils.createOpenRosaHttpGet(URI.create(url)), Collect.getInstance().getHttpContext());
             OutputStream out = new FileOutputStream(file)) {
            if (response.getCode() != 200) {
                WebUtils.discardEntityBytes(response);
                throw new IOException("Download of " + url + " failed: " + response.getReasonPhrase() + " (" + response.getCode() + ")");
            }
            response.getEntity().writeTo(out);
        }
    }

    /**
     * The image file decoded with the options, or null when it cannot be decoded.
     */
    public static Bitmap getBitmap(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }
}
