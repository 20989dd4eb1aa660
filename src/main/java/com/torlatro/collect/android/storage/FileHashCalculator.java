package com.torlatro.collect.android.storage;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class that allows to generate MD5 hashes of files and folders
 */
class FileHashCalculator {
    /**
     * The log tag used when a digest cannot be created, a file cannot be opened, or a stream
     * cannot be closed.
     */
    private static final String TAG = FileHashCalculator.class.getSimpleName();

    /**
     * Generates a hash of the file or folder's contents
     * @param fileOrFolder The file or folder whose content needs to be hashed
     */
    static String calculateAnyFileHash(File fileOrFolder) {
        return calculateAnyFileHash(fileOrFolder, null);
    }

    /**
     * Generates a hash of the file or folder's contents. If supplied, it also adds
     * the details of the files included in the calculation to the provided list.
     */
    static String calculateAnyFileHash(File fileOrFolder, List<String> hashingDetails) {
        // Returns null for a null or nonexistent path, instead of a hash.
        if (fileOrFolder == null || !fileOrFolder.exists()) {
            return null;
        }

        if (fileOrFolder.isFile()) {
            if (hashingDetails != null) {
                // The size is right-aligned to 14 characters so the detail lines line up.
                hashingDetails.add(String.format("%14s: %s", String.valueOf(fileOrFolder.length()), fileOrFolder.getAbsolutePath()));
            }
            String fileHash = calculateSingleFileHash(fileOrFolder);
            if (hashingDetails != null) {
                hashingDetails.add("File hash: " + fileHash);
            }
            return fileHash;
        } else {
            // Recursive listing of files only. Empty subdirectories add nothing to the folder
            // hash.
            List<File> files = new ArrayList<>(FileUtils.listFiles(fileOrFolder, FileFileFilter.FILE, TrueFileFilter.TRUE));
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Every file in one tree shares the same root prefix, so the order depends
                    // only on relative paths. That makes a source folder and its copy hash in the
                    // same order.
                    return o1.getAbsolutePath().compareTo(o2.getAbsolutePath());
                }
            });
            List<String> hashList = new ArrayList<>();
            for (File file : files) {
                String hash = calculateSingleFileHash(file);
                if (hashingDetails != null) {
                    hashingDetails.add(String.format("%14s: %s: %s", String.valueOf(file.length()), file.getAbsolutePath(), hash));
                }
                hashList.add(hash);
            }
            // The folder hash is the concatenation of the per-file digests, for example 3 files
            // give 96 hex characters.
            String folderHash = StringUtils.join(hashList, "");
            if (hashingDetails != null) {
                hashingDetails.add("Folder hash: " + folderHash);
            }
            return folderHash;
        }
    }

    /**
     * Generates an MD5 hash for a single file's content
     */
    private static String calculateSingleFileHash(File file) {
        final MessageDigest digest;
        try {
            // Each file gets its own MD5 digest.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }
        final InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }
        // The file is streamed in 8 KiB chunks, so memory use does not grow with file size.
        final byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            final byte[] md5sum = digest.digest();
            // Signum 1 makes the digest non-negative. toString(16) drops leading zeros, so a
            // digest starting with byte 0x0a gives 31 characters before padding.
            final BigInteger bigInt = new BigInteger(1, md5sum);

            // adding 0's in the left side so that there are 32-characters in the output
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            // A read error becomes unchecked and reaches the callers' catch of Throwable.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                // The stream is closed even when a read fails. A close error is only logged.
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }
}
