package com.torlatro.collect.common.utils;

import android.util.Log;

import com.torlatro.collect.common.report.AndroidMessageLogger;
import com.torlatro.commons.utils.CommonFileUtils;
import com.torlatro.commons.utils.FormMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.elrovex.xform.parse.XFormParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class BaseFileUtils {
	protected static final String t = "FileUtils";

	/**
	 * Matches names of letters, digits, spaces, underscores and hyphens ending in an x...ml
	 * suffix, such as "my form.xml" or "my form.xhtml".
	 */
	public static final String VALID_FILENAME = "[ _\\-A-Za-z0-9]*.x[ht]*ml";

	public static boolean createFolder(String path) {
		File dir = new File(path);

		if (!dir.exists()) {
			return dir.mkdirs();
		} else {
			// the path points to an existing directory or file
			return true;

			// dir.mkDir() returns false if the dir exists, and we don't want to consider
			// that this is an error.
		}
	}

	/**
	 * Returns the first direct element child whose name matches, ignoring case and namespace, or
	 * null when there is none.
	 */
	protected static Element getChildElement(Element parent, String name) {
		int childCount = parent.getChildCount();

		for (int i = 0; i < childCount; i++) {
			if (parent.getType(i) == Node.ELEMENT && parent.getElement(i).getName().equalsIgnoreCase(name)) {
				return parent.getElement(i);
			}
		}
		return null;
	}

	public static String constructMediaPath(String formPath) {
		// Cuts at the last dot, so "/forms/a.b.xml" becomes "/forms/a.b-media"; a path with no dot
		// makes substring throw.
		return formPath.substring(0, formPath.lastIndexOf(".")) + "-media";
	}

	/**
	 * For example "inst.xml" becomes "inst.datasets.json" in the same folder.
	 */
	protected static String constructAttachmentsInfoFilePath(String filePath) {
		return filePath.substring(0, filePath.lastIndexOf(".")) + ".datasets.json";
	}

	protected static String constructSourceInfoFilePath(String filePath) {
		return filePath.substring(0, filePath.lastIndexOf(".")) + ".source.json";
	}

	public static File getAttachmentsInfoFile(File instanceFile) {
		String attachmentsInfoFilePath = constructAttachmentsInfoFilePath(instanceFile.getAbsolutePath());
		return new File(attachmentsInfoFilePath);
	}

	public static File getSourceInfoFile(File instanceFile) {
		String sourceInfoFilePath = constructSourceInfoFilePath(instanceFile.getAbsolutePath());
		return new File(sourceInfoFilePath);
	}

	/**
	 * Creates a temporary file with the name specified under the temporary files directory.
	 * Doesn't create the file, but returns a File object with
	 * a path under the temporary files directory, and with the name specified.
	 *
	 * @return The created file.
	 */
	public static File createTempFile(String tempFileName) throws IOException {
		// A real file is created only to learn the temp directory and is deleted at once; the
		// returned path is removed when the VM exits.
		File tempFolder = File.createTempFile("scto_temp", ".temp");
		File tempFile = new File(tempFolder.getParentFile(), tempFileName);
		tempFolder.delete();
		tempFile.deleteOnExit();
		return tempFile;
	}

	/**
	 * Deletes the specified file or directory.
	 * <p>
	 * If unable to delete for any reason, the problem is reported through the message logger.
	 *
	 * @param file File or directory
	 */
	public static void deleteAndReport(File file) {
		CommonFileUtils.deleteAndReport(file, new AndroidMessageLogger(t));
	}

	/**
	 * Moves all media files from the source media path to the destination folder.
	 * Purges the source media path.
	 */
	public static void moveMediaFiles(String mediaPath, File toLocation) throws IOException {
		File tempMediaFolder = new File(mediaPath);

		File[] files = tempMediaFolder.listFiles();

		// A missing or empty media folder has nothing to move, so it is only deleted.
		if (files == null || files.length == 0) {
			deleteAndReport(tempMediaFolder);
			return;
		}

		for (File mediaFile : files) {
			File duplicateMedia = new File(toLocation, mediaFile.getName());
			// moveFileToDirectory refuses to overwrite, so an existing file of the same name is
			// removed first and the incoming copy wins.
			if (duplicateMedia.exists()) {
				// delete the duplicate media file in the destination folder
				FileUtils.forceDelete(duplicateMedia);
			}

			// true creates the destination folder if it does not exist yet.
			FileUtils.moveFileToDirectory(mediaFile, toLocation, true);
		}

		purgeMediaPath(mediaPath);
	}

	public static void purgeMediaPath(String mediaPath) {
		// A null or blank path is a no-op rather than resolving to the working directory.
		if (mediaPath == null || mediaPath.trim().length() == 0) {
			return;
		}

		File tempMedia = new File(mediaPath);
		File[] mediaFiles = tempMedia.listFiles();

		if (mediaFiles == null || mediaFiles.length == 0) {
			deleteAndReport(tempMedia);
			return;
		}

		for (File file : mediaFiles) {
			deleteAndReport(file);
		}

		// delete the media folder itself
		deleteAndReport(tempMedia);
	}

	/**
	 * Returns the content of the file as a byte array.
	 * It will return null if it cannot read the complete file.
	 *
	 * @param file File to read.
	 * @return Byte array of the file, or null if can't read the complete file.
	 */
	public static byte[] getFileAsBytes(File file) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);

			// Get the size of the file
			long length = file.length();

			// A Java array is indexed by int, so larger files cannot be held and give null.
			if (length > Integer.MAX_VALUE) {
				// File is too large
				Log.e(t, "File " + file.getName() + "is too large");
				return null;
			}

			// Create the byte array to hold the data
			byte[] bytes = new byte[(int) length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			// Stops once the array is full or read reports end of stream with -1.
			while (offset < bytes.length && numRead >= 0) {
				try {
					numRead = inputStream.read(bytes, offset, bytes.length - offset);
					offset += numRead;
				} catch (IOException e) {
					Log.e(t, "Cannot read " + file.getName());
					e.printStackTrace();
					return null;
				}
			}

			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				try {
					throw new IOException("Could not completely read file " + file.getName());
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			return bytes;
		} catch (FileNotFoundException e) {
			Log.e(t, "Cannot find " + file.getName());
			e.printStackTrace();
			return null;
		} finally {
			// Close the input stream
			try {
				// A close failure also returns null, even after a full read, because a return in
				// finally replaces the earlier result.
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Log.e(t, "Cannot close input stream for " + file.getName());
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Computes the hash value of a specified file.
	 *
	 * @param file File to compute hash for.
	 * @return 32 digit hex hash.
	 */
	public static String getMd5Hash(File file) {
		InputStream is = null;
		try {

			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[256];

			// Get the size of the file
			long length = file.length();

			if (length > Integer.MAX_VALUE) {
				// File is too large
				Log.e(t, "File " + file.getName() + "is too large");
				return null;
			}
			int totalRead = 0;
			int remainingRead = (int) length;

			// Read in the bytes
			is = new FileInputStream(file);
			// Reads up to 256 bytes at a time until the end of the stream, digesting only the
			// bytes actually read.
			int read;
			while ((read = is.read(buffer, 0, buffer.length)) != -1) {
				totalRead += read;
				messageDigest.update(buffer, 0, read);
			}

			byte[] md5sum = messageDigest.digest();
			// Signum 1 keeps the value non-negative; toString drops leading zeros, so the loop
			// pads back to 32 hex digits.
			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);
			while (output.length() < 32) { // 40 for SHA-1, 32 for MD5
				output = "0" + output;
			}
			return output;

		} catch (NoSuchAlgorithmException e) {
			Log.e("MD5", e.getMessage());
			return null;
		} catch (FileNotFoundException e) {
			Log.e("No Cache File", e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e("Problem reading from file", e.getMessage());
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Copies a file from the given source path to the given destination path.
	 * <p>
	 * The copy is done through file channels, so the content is not loaded into memory as a whole.
	 *
	 * @param sourceFile Source file
	 * @param destFile   Destination file
	 * @return Error message if occurred during copying, otherwise null.
	 */
	public static String copyFile(File sourceFile, File destFile) {
		// A missing source is reported at once without attempting the copy or the retry.
		if (sourceFile.exists() == false) {
			String errorMessage = "Source file does not exist: " + sourceFile.getAbsolutePath();
			Log.e(t, errorMessage);
			return errorMessage;
		}

		String actualCopyErrorMessage = actualCopy(sourceFile, destFile);

		// If the copy failed, retry it one more time.
		if (actualCopyErrorMessage != null) {
			// Wait for 500ms and retry
			try {
				Thread.sleep(500);
				Log.e(t, "Retrying to copy the file after 500ms: " + sourceFile.getAbsolutePath());
				actualCopyErrorMessage = actualCopy(sourceFile, destFile);

			} catch (InterruptedException e) {
				Log.e(t, e.getMessage(), e);
			}
		}

		return actualCopyErrorMessage;
	}

	private static String actualCopy(File sourceFile, File destFile) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			fis = new FileInputStream(sourceFile);
			inputChannel = fis.getChannel();
			// Opening the output stream truncates an existing destination file.
			fos = new FileOutputStream(destFile);
			outputChannel = fos.getChannel();
			// Copies the whole source starting at position 0; force(true) writes content and
			// metadata to storage before success is reported.
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
			outputChannel.force(true);
		} catch (FileNotFoundException e) {
			Log.e(t, "FileNotFoundException while copying file", e);
			return e.getMessage();
		} catch (IOException e) {
			Log.e(t, "IOException while copying file", e);
			return e.getMessage();
		} catch (Exception e) {
			Log.e(t, "Exception while copying file", e);
			return e.getMessage();
		} finally {
			// closeQuietly accepts null, so this is safe when opening failed part way.
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(inputChannel);
			IOUtils.closeQuietly(outputChannel);
		}

		return null;
	}

	public static FormMeta parseXML(File form) {
		FormMeta meta = new FormMeta();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(form);
		} catch (FileNotFoundException e) {
			// A missing form is turned into an unchecked exception; callers get no null result.
			throw new IllegalStateException(e);
		}

		InputStreamReader isr;
		try {
			isr = new InputStreamReader(fis, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w(t, "UTF 8 encoding unavailable, trying default encoding");
			isr = new InputStreamReader(fis);
		}

		Document doc = null;
		try {
			doc = XFormParser.getXMLDocument(isr);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("Unable to parse XML document", e);
		} finally {
			try {
				isr.close();
			} catch (IOException e) {
				Log.w(t, form.getAbsolutePath() + " Error closing form reader");
				e.printStackTrace();
			}
		}

		// head and title are looked up in the root element's own namespace.
		String xmlns = doc.getRootElement().getNamespace();
		Element xformsNode = doc.getRootElement().getElement(xmlns, "head");

		Element titleXform = xformsNode.getElement(xmlns, "title");
		if (titleXform != null) {
			String text = XFormParser.getXMLText(titleXform, true);
			meta.setTitle(text);
		}

		// model and instance are matched by local name only, ignoring case.
		Element modelXform = getChildElement(xformsNode, "model");
		Element instanceXform = getChildElement(modelXform, "instance");
		int childCount = instanceXform.getChildCount();
		int i;
		// Skips text and other non-element nodes; the first element child of instance is the
		// form's data root.
		for (i = 0; i < childCount; ++i) {
			if (instanceXform.isText(i))
				continue;
			if (instanceXform.getType(i) != Element.ELEMENT)
				continue;
			break;
		}
		if (i >= childCount) {
			throw new IllegalStateException(form.getAbsolutePath() + " could not be parsed");
		}
		Element data = instanceXform.getElement(i);
		String id = data.getAttributeValue(null, "id");
		String xformFormID = data.getNamespace();
		String xformFormVersion = data.getAttributeValue(null, "version");

		String xformFormUiVersion = data.getAttributeValue(null, "uiVersion");
		if (xformFormUiVersion != null) {
			Log.e(t, "Obsolete use of uiVersion -- IGNORED -- only using version: " + xformFormVersion);
		}

		// The id attribute takes precedence; otherwise the data element's namespace serves as the
		// form id.
		if (id != null) {
			meta.setId(id);
		} else {
			meta.setId(xformFormID);
		}
		if (xformFormVersion != null) {
			meta.setVersion(xformFormVersion);
		} else {
			meta.setVersion(null);
		}

		try {
			// submission is looked up in the XForms namespace; when it is absent, the resulting
			// exception is caught below.
			Element formSubmission = modelXform.getElement("http://www.w3.org/2002/xforms", "submission");
			String xformURIKey = formSubmission.getAttributeValue(null, "action");
			meta.setSubmissionUri(xformURIKey);

			String base64RsaPublicKey = formSubmission.getAttributeValue(null, "base64RsaPublicKey");
			// A blank key is stored as null, and a present key is stored trimmed.
			if (base64RsaPublicKey == null || base64RsaPublicKey.trim().length() == 0) {
				meta.setBase64RsaPubliKey(null);
			} else {
				meta.setBase64RsaPubliKey(base64RsaPublicKey.trim());
			}

		} catch (Exception e) {
			// Forms without a submission element end up here.
			Log.i(t, form.getAbsolutePath() + " does not have a submission element");
		}

		return meta;
	}
}
