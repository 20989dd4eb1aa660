package org.raltalor.collect.android.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.torlatro.collect.common.utils.BaseFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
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
        File tempFile = new File(file.getAbsolutePath() + ".tmp");
        try (CloseableHttpResponse response = WebUtils.createHttpClient().execute(
                WebUtils.createOpenRosaHttpGet(URI.create(url)), Collect.getInstance().getHttpContext())) {
            if (response.getCode() != 200) {
                WebUtils.discardEntityBytes(response);
                throw new IOException("Download of " + url + " failed: " + response.getReasonPhrase() + " (" + response.getCode() + ")");
            }
            try (OutputStream out = new FileOutputStream(tempFile)) {
                response.getEntity().writeTo(out);
            } catch (IOException e) {
                tempFile.delete();
                throw e;
            }
        }
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Cannot move the download into " + file.getAbsolutePath());
        }
    }

    /**
     * The image file decoded with the options, or null when it cannot be decoded.
     */
    public static Bitmap getBitmap(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The image file decoded at the largest power-of-two reduction that still fills the display,
     * or null when it is no image.
     */
    public static Bitmap getBitmapScaledToDisplay(File f, int screenHeight, int screenWidth) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        int scale = 1;
        while (o.outHeight / (scale * 2) >= screenHeight && o.outWidth / (scale * 2) >= screenWidth) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }

    /**
     * The file that a URI another app handed back points at: a file URI's own file, else a copy of
     * the content in the cache folder under its display name (with the extension of its type when
     * the name has none).
     *
     * @throws IOException when the content cannot be read
     */
    public static File getFile(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String name = uri.getLastPathSegment();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                name = c.getString(0);
            }
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        if (FilenameUtils.getExtension(name).isEmpty() && extension != null) {
            name = name + "." + extension;
        }
        File file = new File(Collect.getCachePath(), FilenameUtils.getName(name));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        }
        return file;
    }
}
