package com.torlatro.collect.common.utils;

import android.content.ContentValues;

import com.torlatro.collect.common.report.AndroidMessageLogger;
import com.torlatro.collect.common.tasks.BaseSaveToDiskTask;
import com.torlatro.collect.common.tasks.ProgressPublisher;
import com.torlatro.commons.utils.CommonFileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;

/**
 * Base class to help in taking an instance of a form and finalizing it for submission.
 *
 */
public class BaseFormFinalizer {
	protected static final String t = "FormFinalizer";

	protected final ProgressPublisher mProgressPublisher;

	protected final Boolean mMarkCompleted;
	protected String mInstanceName;

	protected final File mInstancePath;

	public BaseFormFinalizer(ProgressPublisher progressPublisher,
							 Boolean markCompleted,
							 String displayName,
							 File instancePath) {
		mProgressPublisher = progressPublisher;
		mMarkCompleted = markCompleted;
		mInstanceName = displayName;
		mInstancePath = instancePath;
	}

	protected void removeScratchFile(String mediaFolder) {
		File scratch = BaseSaveToDiskTask.savepointFile(mInstancePath, mediaFolder);
		if (scratch.exists()) {
			scratch.delete();
		}
	}

	protected ContentValues setValues(boolean encounteredFatal, boolean canEdit, FormDef formDef) {
		ContentValues values = new ContentValues();

		if (mInstanceName != null) {
			values.put("displayName", mInstanceName);
		}

		// Always need canEditWhenComplete to be accurate
		if (encounteredFatal || !mMarkCompleted) {
			values.put("status", "incomplete");
		} else {
			values.put("status", "complete");
		}

		// Stored as the string "true" or "false", not as a boolean value.
		values.put("canEditWhenComplete", Boolean.toString(canEdit));

		values.put("validated", Boolean.toString(formDef.getMainInstance().isValidated()));

		// Mark the instance with the form version.
		values.put("jrVersion", formDef.getMainInstance().formVersion);

		return values;
	}

	/**
	 * Gives the list of files in the submission other than the submission.xml file, as specified in the forminstance, that could be attachments.
	 *
	 * @param instanceFile The instance file
	 * @param submission   The submission.xml file in the instance folder.
	 */
	protected static List<File> getSubmissionAttachments(File instanceFile, File submission) {
		// instanceFile must be an existing directory; otherwise listFiles returns null and the
		// loop throws.
		File[] allFiles = instanceFile.listFiles();
		List<File> attachments = new ArrayList<File>();
		for (File f : allFiles) {
			if (f.equals(submission)) {
				continue; // don't add the xml file to attachments.
			}
			// Directories and dot files are never attachments; leftover .enc files are deleted
			// rather than listed.
			if (!f.isDirectory() && !f.getName().startsWith(".")) {
				if (f.getName().endsWith(".enc")) {
					CommonFileUtils.deleteAndReport(f, new AndroidMessageLogger(t));
				} else {
					attachments.add(f);
				}
			}
		}
		return attachments;
	}

	/**
	 * Deletes every attachment whose name is not a key of the map and removes it from the list in
	 * place; a null map deletes them all. It stops at the first failed delete, and earlier
	 * deletions stay done.
	 */
	protected static void searchIrrelevantMedia(List<File> attachments, Map<String, String> fileToGroupMap) throws IOException {
		Iterator<File> it = attachments.iterator();
		while (it.hasNext()) {
			File f = it.next();
			String name = f.getName();
			if (fileToGroupMap != null && fileToGroupMap.containsKey(name)) {
				continue;
			}

			if (!f.delete()) {
				throw new IOException("Could not finalize the form. An irrelevant attachment could not be deleted: "
						+ f.getName() + ". Please try again.");
			}
			it.remove();
		}
	}

	/**
	 * Names are resolved against instancePath; a null map yields an empty list.
	 */
	protected static List<String> searchForMissingFiles(Map<String, String> fileToGroupMap, File instancePath) {
		List<String> missingFiles = new ArrayList<String>();
		if (fileToGroupMap != null) {
			Set<String> declared = fileToGroupMap.keySet();
			for (String file : declared) {
				if (!new File(instancePath, file).exists()) {
					missingFiles.add(file);
				}
			}
		}
		return missingFiles;
	}

	/**
	 * Prepares an empty encrypted submission folder for the instance and exports the payload
	 * into a submission.xml file inside it.
	 */
	protected static File encryptAndExport(File instancePath, ByteArrayPayload payload) throws IOException {
		File instanceFolder = BaseUtils.getEncryptedSubmissionFolder(instancePath);
		// A plain file occupying the folder's path is removed so the folder can be used or
		// created.
		if (instanceFolder.exists() && instanceFolder.isFile()) {
			FileUtils.forceDelete(instanceFolder);
		}

		if (instanceFolder.exists()) {
			// Only regular files are cleared; subdirectories in an existing folder are left in
			// place.
			File[] instanceFiles = instanceFolder.listFiles((FileFilter) FileFileFilter.FILE);
			if (instanceFiles != null) {
				// delete all the files in this folder
				for (File f : instanceFiles) {
					try {
						FileUtils.forceDelete(f);
					} catch (IOException e) {
						throw new IOException(e.getMessage() + "\nPlease delete the file manually and try again.", e);
					}
				}
			}
		} else {
			FileUtils.forceMkdir(instanceFolder);
		}

		File submissionXml = new File(instanceFolder, "submission.xml");

		BaseSaveToDiskTask.exportXmlFile(payload, submissionXml.getAbsolutePath());
		return submissionXml;
	}
}
