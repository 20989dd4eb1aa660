/*
 * Keeps the Android MediaStore index in step with media files the app records, deletes or
 * relocates. The record callbacks ask StorageManager for the current DataLocation, skip INTERNAL,
 * and otherwise insert a row holding the file's path, name and timestamps. The single-file delete
 * callbacks find rows whose DATA column equals the file's absolute path, collect their content
 * URIs, and delete each one. The folder operations use queryForMediaFiles to find rows by path
 * prefix in the image, audio and video tables, then delete those rows or rewrite their DATA paths.
 * The one shared instance holds no mutable state, and each call takes its ContentResolver from the
 * Context it is given.
 */
package com.torlatro.collect.android.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Both fields are static and final and the constructor is private, so every caller shares the
 * single instance returned by getInstance.
 */
public class MediaStoreManager {
    
    private static final String TAG = "MediaStoreManager";


    /**
     * Created eagerly when the class loads, so getInstance needs no locking or null check.
     */
    private static final MediaStoreManager INSTANCE = new MediaStoreManager();

    private MediaStoreManager() {
    }

    /**
     * The image is indexed for every DataLocation except INTERNAL, and the insert result is only
     * logged, so the caller learns nothing of success.
     */
    public void onNewImageRecorded(File image, Context context) {
        DataLocation dataLocation = StorageManager.getInstance().getCurrentDataLocation(context);

        // only process if storing to device
        if (dataLocation == DataLocation.INTERNAL)
            return;

        ContentResolver contentResolver = context.getContentResolver();

        insertImage(image, contentResolver);
    }

    public void onNewAudioRecorded(File audio, Context context) {
        DataLocation dataLocation = StorageManager.getInstance().getCurrentDataLocation(context);

        // only process if storing to device
        if (dataLocation == DataLocation.INTERNAL)
            return;

        ContentResolver contentResolver = context.getContentResolver();

        insertAudio(audio, contentResolver);
    }

    public void onNewVideoRecorded(File video, Context context) {
        DataLocation dataLocation = StorageManager.getInstance().getCurrentDataLocation(context);

        // only process if storing to device
        if (dataLocation == DataLocation.INTERNAL)
            return;

        ContentResolver contentResolver = context.getContentResolver();

        insertVideo(video, contentResolver);
    }

    /**
     * Matches rows on the exact absolute path, then builds the content URI by appending the first
     * row's _ID to the table URI (an _ID of "42" gives EXTERNAL_CONTENT_URI + "/42"). Returns null
     * when the cursor is null or has no rows; exceptions from query are not caught here and
     * propagate once the finally block has closed the cursor.
     */
    public Uri getImageUriFromMediaProvider(File image, Context context){

        final String[] imageColumns = {MediaStore.Images.Media._ID};
        final String imageOrderBy = null;
        Uri imageUri = null;

            /*
             * Use the existing ContentResolver to perform queries on the given image.
             */

        Cursor imageCursor = null;
        ContentResolver contentResolver = context.getContentResolver();

        try {
            imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                    MediaStore.Images.Media.DATA + "=?", new String[]{image.getAbsolutePath()},
                    imageOrderBy);

            if(imageCursor != null && imageCursor.getCount() > 0){
                // Only the first matching row is used, even if several rows share the path.
                imageCursor.moveToFirst();
                String attr = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, attr);
            }

        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
        }

        return imageUri;
    }

    /**
     * Removes every image row whose DATA equals the file's absolute path. Any exception from the
     * query or the deletes is logged and not rethrown, and the cursor is closed in every case.
     */
    public void onImageDeleted(File image, Context context) {
        Cursor imageCursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            final String[] imageColumns = {MediaStore.Images.Media._ID};

            imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageColumns,
                    MediaStore.Images.Media.DATA + "=?",
                    new String[]{image.getAbsolutePath()},
                    null);

            // if no data, image isn't in the content provider
            if (imageCursor == null || imageCursor.getCount() <= 0)
                return;

            // All URIs are gathered before any delete runs, so no row is removed while the cursor
            // is still being stepped.
            List<Uri> uris = new ArrayList<Uri>();
            imageCursor.moveToFirst();
            // A do-while is valid here because the count check above guarantees moveToFirst lands
            // on a row.
            do {
                String id = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                uris.add(imageUri);
            } while (imageCursor.moveToNext());

            // now delete all the uris associated with this image
            for (Uri uri : uris) {
                // delete returns the number of rows removed, which is 0 if the row is already
                // gone; that count is only logged.
                int deleteResponse = context.getContentResolver().delete(uri, null, null);
                Log.i(TAG, "Deleted " + deleteResponse + " rows for " + uri);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
    }

    /**
     * Same lookup-then-delete pattern as onImageDeleted, but against the audio table.
     */
    public void onAudioDeleted(File audio, Context context) {
        Cursor audioCursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            final String[] audioColumns = {MediaStore.Audio.Media._ID};

            audioCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumns,
                    MediaStore.Audio.Media.DATA + "=?", new String[]{audio.getAbsolutePath()},
                    null);

            if (audioCursor == null || audioCursor.getCount() <= 0)
                return;

            List<Uri> uris = new ArrayList<Uri>();
            audioCursor.moveToFirst();
            do {
                String id = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                Uri audioUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                uris.add(audioUri);
            } while (audioCursor.moveToNext());

            // now delete all the uris associated with this audio file
            for (Uri uri : uris) {
                int deleteResponse = context.getContentResolver().delete(uri, null, null);
                Log.i(TAG, "Deleted " + deleteResponse + " rows for " + uri);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (audioCursor != null)
                audioCursor.close();
        }
    }

    /**
     * Same lookup-then-delete pattern as onImageDeleted, but against the video table.
     */
    public void onVideoDeleted(File video, Context context) {
        Cursor videoCursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            final String[] videoColumns = {MediaStore.Video.Media._ID};

            videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns,
                    MediaStore.Video.Media.DATA + "=?", new String[]{video.getAbsolutePath()},
                    null);

            if (videoCursor == null || videoCursor.getCount() <= 0)
                return;

            List<Uri> uris = new ArrayList<Uri>();
            videoCursor.moveToFirst();
            do {
                String id = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                uris.add(videoUri);
            } while (videoCursor.moveToNext());

            // now delete all the uris associated with this video
            for (Uri uri : uris) {
                int deleteResponse = context.getContentResolver().delete(uri, null, null);
                Log.i(TAG, "Deleted " + deleteResponse + " rows for " + uri);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (videoCursor != null)
                videoCursor.close();
        }
    }

    /**
     * Deletes the index rows for every file under the folder in all three tables and sums the
     * counts returned by delete. A failed query returns an empty list and deletes nothing, but an
     * exception thrown by delete is not caught here.
     */
    public void onFolderDeleted(File folder, Context context) {
        List<MediaFileEntry> imageRows = queryForMediaFiles(folder, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, context);
        int numImages = 0;

        for (MediaFileEntry v : imageRows) {
            numImages += context.getContentResolver().delete(v.getUri(), null, null);
        }

        int numAudio = 0;
        List<MediaFileEntry> audioRows = queryForMediaFiles(folder, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, context);
        for (MediaFileEntry v : audioRows) {
            numAudio += context.getContentResolver().delete(v.getUri(), null, null);
        }

        int numVideo = 0;
        List<MediaFileEntry> videoRows = queryForMediaFiles(folder, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, context);
        for (MediaFileEntry v : videoRows) {
            numVideo += context.getContentResolver().delete(v.getUri(), null, null);
        }

        Log.w(TAG, "removed from content providers: " + numImages + " image files, "
                + numAudio + " audio files, and " + numVideo + " video files.");
    }

    /*
     * Updates the database records to point to new files in targetFolder
     **/
    void onFolderContentsMoved(File sourceFolder, File targetFolder, Context context) {
        // Each row keeps its path below sourceFolder, now below targetFolder. This touches
        // only MediaStore rows; the files themselves are expected to be moved already.
        List<MediaFileEntry> imageRows = queryForMediaFiles(sourceFolder, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, context);
        // Each table is queried and updated separately because each row's URI belongs to the table
        // it came from.
        for(MediaFileEntry row : imageRows) {
            updateDataColumn(row, sourceFolder, targetFolder, context);
        }

        List<MediaFileEntry> audioRows = queryForMediaFiles(sourceFolder, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, context);
        for(MediaFileEntry row : audioRows) {
            updateDataColumn(row, sourceFolder, targetFolder, context);
        }

        List<MediaFileEntry> videoRows = queryForMediaFiles(sourceFolder, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, context);
        for(MediaFileEntry row : videoRows) {
            updateDataColumn(row, sourceFolder, targetFolder, context);
        }
    }

    /**
     * The Images DATA key is used for any table. DATA is the shared MediaColumns name, so the same
     * key works for audio and video rows. Example: "/a/src/sub/x.jpg" moved from "/a/src" to "/b"
     * becomes "/b/sub/x.jpg".
     */
    private void updateDataColumn(MediaFileEntry entry, File sourceFolder, File targetFolder, Context context) {
        Uri uri = entry.getUri();
        // Cutting the source folder's absolute-path length off the stored path leaves the
        // remainder with its leading separator. File(parent, child) then places that remainder
        // under targetFolder. This depends on the stored path starting with the source path, which
        // the prefix query provides.
        File newFile = new File(targetFolder, entry.getPath().substring(sourceFolder.getAbsolutePath().length()));
        ContentValues newData = new ContentValues();
        newData.put(MediaStore.Images.Media.DATA, newFile.getAbsolutePath());
        // update returns the number of rows changed, and that count is only logged.
        int count = context.getContentResolver().update(uri, newData, null, null);
        Log.w(TAG, "Updated " + uri + " to point to " + newFile.getAbsolutePath() + ": count=" + count);
    }


    /*
     * Query the given table for image/audio/video files that begin with folder path.
     * */
    private List<MediaFileEntry> queryForMediaFiles(File folder, Uri table, Context context) {
        Cursor cursor = null;
        try {
            // _ID and DATA are names shared by every media table, so the Images constants also
            // work when table is the audio or video URI.
            String [] columns = new String [] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            // With '!' as the escape character, any % or _ in the folder name is matched literally
            // rather than treated as a wildcard.
            String selection = MediaStore.Images.Media.DATA + " like ? escape '!'";
            // The trailing separator and % turn the escaped path into a match on paths inside the
            // folder. Example: "/sd/my_forms" becomes "/sd/my!_forms/%".
            String [] selectionArgs = new String [] {escapePath(folder.getAbsolutePath() + File.separator) + "%"};
            cursor = context.getContentResolver().query(table, columns, selection, selectionArgs,null);

            if(cursor == null || cursor.getCount() <= 0) {
                // An empty list is returned both when nothing matches and on failure (see the
                // catch block), so callers cannot tell the two apart.
                return Collections.emptyList();
            }

            cursor.moveToFirst();
            List <MediaFileEntry> ret = new ArrayList<>();
            do {
                // The row URI is built from the table that was queried, so audio rows get audio
                // URIs and video rows get video URIs.
                Uri uri = Uri.withAppendedPath(table, cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                MediaFileEntry entry = new MediaFileEntry(uri, path);
                ret.add(entry);
            } while(cursor.moveToNext());
            return ret;

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return Collections.emptyList();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * @return path with %, _, ! escaped in using ! as the escape char
     **/
    private static String escapePath(String path) {
        // '!' must be doubled first, or the '!' inserted before '_' and '%' would be doubled
        // again. Example: "a_b!" becomes "a_b!!", then "a!_b!!", and the last step finds no '%'.
        // The replacement strings hold no '$' or '\', so replaceAll inserts them literally.
        return path.replaceAll("\\!", "!!")
                .replaceAll("_", "!_")
                .replaceAll("%", "!%");
    }

    private void insertImage(File image, ContentResolver contentResolver) {
        // The capacity of 6 matches the six values put below. DATE_ADDED is stored in seconds
        // (millis / 1000), DATE_TAKEN in milliseconds, and the MIME type is fixed at image/jpeg
        // whatever the file holds.
        ContentValues images = new ContentValues(6);
        images.put(MediaStore.Images.Media.TITLE, image.getName());
        images.put(MediaStore.Images.Media.DISPLAY_NAME, image.getName());
        images.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        images.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        images.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
        images.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        // insert may return null; only a non-null URI is logged.
        Uri imageUri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);

        if (imageUri != null) {
            Log.i(TAG, "Inserting image returned uri = " + imageUri.toString());
        }
    }

    private void insertAudio(File audio, ContentResolver contentResolver) {
        // Four values are set with no MIME type; DATE_ADDED is in seconds, the same as for images.
        ContentValues audios = new ContentValues(4);
        audios.put(MediaStore.Audio.Media.TITLE, audio.getName());
        audios.put(MediaStore.Audio.Media.DISPLAY_NAME, audio.getName());
        audios.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        audios.put(MediaStore.Audio.Media.DATA, audio.getAbsolutePath());

        Uri uri = contentResolver.insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audios);
        if (uri != null) {
            Log.i(TAG, "Inserting audio returned uri = " + uri.toString());
        }
    }


    private void insertVideo(File video, ContentResolver contentResolver) {
        // Four values are set with no MIME type; DATE_ADDED is in seconds, the same as for images.
        ContentValues videos = new ContentValues(4);
        videos.put(MediaStore.Video.Media.TITLE, video.getName());
        videos.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
        videos.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        videos.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());

        Uri uri = contentResolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos);
        if (uri != null) {
            Log.i(TAG, "Inserting video returned uri = " + uri.toString());
        }
    }

    /**
     * Returns the eagerly built shared instance.
     */
    public static MediaStoreManager getInstance() {
        return INSTANCE;
    }

    /**
     * A non-static inner class that pairs a row's content URI with the DATA path as read from the
     * cursor; both fields are final and set only in the constructor.
     */
    class MediaFileEntry {
        private final Uri uri;
        private final String path;
        MediaFileEntry(Uri uri, String path) {
            this.uri = uri;
            this.path = path;
        }
        public String getPath() {
            return path;
        }
        public Uri getUri() {
            return uri;
        }
    }
}
