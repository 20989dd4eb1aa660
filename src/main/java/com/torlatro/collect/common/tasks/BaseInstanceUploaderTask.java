/*
 * Static helpers used while preparing an instance upload. They stamp version and form-metadata
 * headers on an outgoing HTTP request, prefer a non-empty encrypted copy of a submission over its
 * plain XML, filter a folder listing down to the attachments to send, and compare a file against a
 * size cap in megabytes. Every field is a static final constant, so calls share no changing state
 * and need no set order.
 */
package com.torlatro.collect.common.tasks;

import android.util.Log;

import com.torlatro.collect.common.utils.BaseUtils;
import com.torlatro.commons.utils.FormInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

public class BaseInstanceUploaderTask {

    private static final String TAG = "InstanceUploaderTask";
    public static final int SQLITE_MAXIMUM_QUERY_LIMIT = 999;
    private static final int CONNECTION_TIMEOUT = 60000;

    /**
     * Returns the formInfo argument itself, so the header set is the only effect. When formInfo is
     * null, the form id header is still set but the version, title and datasets headers are
     * skipped.
     */
    public static FormInfo addSctoHeaders(String sctoVersion, String xformOdkId, HttpUriRequestBase openRosaRequest, File formDefFile, boolean reportingEnabled, FormInfo formInfo) {
        if (sctoVersion != null) {
            openRosaRequest.setHeader("X-SCTO-VERSION", sctoVersion);
        }
        // The version header goes out even when reporting is off; only the form-describing headers
        // below depend on this flag.
        if (!reportingEnabled) {
            return formInfo;
        }
        // for SuveryCTO
        openRosaRequest.setHeader("X-SCTO-X-FORM-ID", xformOdkId);
        if(formInfo != null) {
            openRosaRequest.setHeader("X-SCTO-X-FORM-VERSION",formInfo.getFormMeta().getVersion());

            try {
                // URL-encoding turns the title into a plain ASCII form, e.g. "Site visit" becomes
                // "Site+visit"; if encoding throws, the title header is just not set and the
                // method carries on.
                openRosaRequest.setHeader("X-SCTO-X-FORM-TITLE", URLEncoder.encode(formInfo.getFormMeta().getTitle(), "UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            //add form datasets info to the header
            String formDatasetsInfo = formInfo.getFormMeta().get("description");
            // A null, empty or whitespace-only description adds no datasets header.
            if (StringUtils.isNotBlank(formDatasetsInfo)) {
                openRosaRequest.setHeader("X-SCTO-X-FORM-DATASETS-INFO", formDatasetsInfo);
            }
        }

        if(formDefFile != null) {
            try {
                // Only the definition file's name is sent, not its path, encoded the same way as
                // the title.
                openRosaRequest.setHeader("X-SCTO-FORM-DEFINITION",URLEncoder.encode(formDefFile.getName(),"UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        return formInfo;
    }

    /**
     * Falls back to the plain file built from instancePath unless the encrypted-submission folder
     * exists and holds a file with the same name and non-zero length. Only then is
     * deleteFilesOnlySilently called on the plain file's parent folder and the encrypted file
     * returned; an empty encrypted copy is ignored.
     */
    public static File getInstanceFile(String instancePath) {
        File instanceXml = new File(instancePath);
        File instanceEncXml = BaseUtils.getEncryptedSubmissionFolder(instanceXml);
        if (instanceEncXml.exists() && instanceEncXml.isDirectory()) {
            File candidateEncXml = new File(instanceEncXml,instanceXml.getName());
            if (candidateEncXml.exists() && candidateEncXml.length() > 0) {
                BaseUtils.deleteFilesOnlySilently(instanceXml.getParentFile());
                instanceXml = candidateEncXml;
            }
        }
        return instanceXml;
    }

    /**
     * Skips folders, dot-files and both instance file names. TorlaTro projects send every other
     * file. Otherwise only jpg, 3gpp, 3gp and mp4 are sent, matched case-sensitively, so
     * "photo.JPG" is just logged.
     */
    public static List<File> addMedia(File[] allFiles, File instanceXml, File instanceEncXml, boolean sctoProject) {
        List<File> files = new ArrayList<>();
        for( File f : allFiles ) {
            if (f.isDirectory()) {
                continue;
            }

            String fileName = f.getName();

            // The extension is taken after the last dot, so "clip.final.mp4" gives "mp4" and a
            // name with no dot gives "".
            int dotIndex = fileName.lastIndexOf(".");
            String extension = "";
            if (dotIndex != -1) {
                extension = fileName.substring(dotIndex + 1);
            }

            if (fileName.startsWith(".")) {
                // ignore invisible files (e.g., .DS_Store)
                continue;
            }

            if (fileName.equals(instanceXml.getName())) continue; // don't upload instance.xml
            if (fileName.equals(instanceEncXml.getName())) continue;

            // With this flag set, any file that survived the checks above is kept whatever its
            // extension, so the extension tests below never run.
            if (sctoProject) {
                files.add(f);
                continue;
            }

            if (extension.equals("jpg")) {
                files.add(f);
                continue;
            }

            if (extension.equals("3gpp")) {
                files.add(f);
                continue;
            }

            if (extension.equals("3gp")) {
                files.add(f);
                continue;
            }

            if (extension.equals("mp4")) {
                files.add(f);
                continue;
            }

            // A file matching none of the rules is dropped from the result; the warning is its
            // only trace.
            Log.w(TAG, "unrecognized file type " + f.getName());
        }
        return files;
    }

    /**
     * maxSizeMB is a long, so the product is computed in long: 10 gives 10485760 bytes. The test
     * is strict, so a file of exactly that size passes, and a missing file has length 0 and is
     * never oversized.
     */
    public static boolean isOversized(File tempFile, long maxSizeMB) {
        return tempFile.length() > maxSizeMB * 1024 * 1024;
    }

    public static int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    public static int getSqliteMaximumQueryLimit() {
        return SQLITE_MAXIMUM_QUERY_LIMIT;
    }

    public static String getT() {
        return TAG;
    }
}
