/*
 * Reads and writes zip archives with java.util.zip and Commons IO. For extraction,
 * extractFirstZipEntry writes the first entry next to the archive through
 * doExtractInTheSameFolder, which checks every target path with ensureInsideFolder before writing.
 * The unzip overloads instead pass every entry except macOS metadata to a ZipEntryHandler and then
 * call its cleanUp. For compression, the archive is named after the source plus ".zip", and each
 * file is read fully into memory before it is written as one entry.
 */
package com.torlatro.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class ZipUtils {

	/**
	 * Extracts one entry into the zip file's parent folder. Directory entries and names containing
	 * "/" or the platform separator keep their relative path. Other entries land directly in that folder.
	 * An existing file is returned unchanged and the entry data is left unread.
	 */
	protected static File doExtractInTheSameFolder(File zipFile, ZipInputStream zipInputStream, ZipEntry zipEntry, boolean createFolders, MessageLogger logger)
		throws IOException
	{
		String entryName = zipEntry.getName();
		logger.warn("Found zipEntry with name: " + entryName);
		File parentFolder = null;
		String relativePath = null;

		if ((zipEntry.isDirectory()) || (entryName.contains("/")) || (entryName.contains(File.separatorChar + "")))
		{
			// Both slash kinds map to the platform separator, so "docs/a.txt" and "docs\a.txt"
			// resolve to the same file.
			relativePath = entryName.replace('/', File.separatorChar).replace('\\', File.separatorChar);

			File entryFile = new File(zipFile.getParentFile(), relativePath);
			// Runs before any folder is created, so an entry such as "../x" is rejected without
			// side effects.
			ensureInsideFolder(zipFile.getParentFile(), entryFile, entryName);

			if (zipEntry.isDirectory())
			{
				if ((createFolders) && (!entryFile.exists()))
				{
					FileUtils.forceMkdir(entryFile);
				}
				return entryFile;
			}

			// When createFolders is false, parentFolder stays null, so a nested entry such as
			// "a/b.txt" is written as b.txt directly in the zip file's folder.
			if (createFolders)
			{
				parentFolder = entryFile.getParentFile();

				if ((parentFolder != null) && (!parentFolder.exists()))
				{
					FileUtils.forceMkdir(parentFolder);
				}

			}

			// Only the last path element is kept because it is joined to parentFolder again below.
			entryName = entryFile.getName();
		}

		File targetFolder = null;

		if (parentFolder == null)
		{
			targetFolder = zipFile.getParentFile();
		}
		else
		{
			targetFolder = parentFolder;
		}

		File extractedFile = new File(targetFolder, entryName);
		// Checked again because entries without a separator skip the earlier check; the original
		// entry name goes into the error message.
		ensureInsideFolder(zipFile.getParentFile(), extractedFile, zipEntry.getName());

		if (extractedFile.exists()) {
			return extractedFile;
		}

		FileOutputStream outputStream = null;
		try
		{
			outputStream = new FileOutputStream(extractedFile);
			// Copies only the current entry, because ZipInputStream reports end of stream at the
			// entry boundary.
			IOUtils.copy(zipInputStream, outputStream);
		}
		finally
		{
			IOUtils.closeQuietly(outputStream);
		}

		logger.warn("Extracted file " + "\"" + entryName + "\"" + " in: " + extractedFile.getAbsolutePath());

		return extractedFile;
	}

	private static void ensureInsideFolder(File folder, File file, String entryName)
		throws IOException
	{
		// A null folder is compared as the current working directory. Canonical paths resolve ".."
		// and symbolic links before the prefix test.
		String basePath = (folder == null ? new File("") : folder).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling such as /data2/x from passing as inside /data;
		// the folder itself passes through the equality test.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix))
		{
			throw new IOException("Zip entry is outside of the target folder: " + entryName);
		}
	}

	public static File extractFirstZipEntry(File zipFile, boolean deleteZipFile, MessageLogger logger)
		throws IOException
	{
		File extractedFile = null;

		ZipInputStream zipInputStream = null;
		try
		{
			zipInputStream = new ZipInputStream(new FileInputStream(zipFile));

			ZipEntry firstEntry = zipInputStream.getNextEntry();
			if (firstEntry != null)
			{
				// createFolders is false, so a nested entry is flattened into the archive's folder
				// and a directory entry is returned without being created.
				extractedFile = doExtractInTheSameFolder(zipFile, zipInputStream, firstEntry, false, logger);
			}
		}
		finally
		{
			IOUtils.closeQuietly(zipInputStream);
		}

		// The archive is deleted only when a file exists at the returned path, so an empty archive
		// or an uncreated directory keeps it.
		if ((deleteZipFile) && (extractedFile != null) && (extractedFile.exists()))
		{
			CommonFileUtils.deleteAndReport(zipFile, logger);
		}

		return extractedFile;
	}

	public static void unzip(InputStream inputStream, ZipEntryHandler handler, MessageLogger logger)
		throws IOException
	{
		ZipInputStream zipInputStream = null;
		try
		{
			zipInputStream = new ZipInputStream(inputStream);

			while (true)
			{
				ZipEntry zipEntry = zipInputStream.getNextEntry();
				if (zipEntry == null)
				{
					break;
				}
				String entryName = zipEntry.getName();
				// skip the metadata folders that macOS adds to archives
				if ((entryName.startsWith("__MACOSX")) || (entryName.startsWith("/__MACOSX"))) {
					continue;
				}
				// the handler returns false to stop reading further entries
				boolean keepReading = handler.handleZipEntry(zipEntry, zipInputStream, logger);
				if (!keepReading) {
					break;
				}
			}
		}
		finally
		{
			// Closing the ZipInputStream also closes the caller's stream.
			IOUtils.closeQuietly(zipInputStream);
		}

		// cleanUp runs after the stream is closed, also when the handler stopped early, but is
		// skipped when an exception escapes.
		handler.cleanUp(logger);
	}

	public static void unzip(byte[] zipBytes, ZipEntryHandler handler, MessageLogger logger)
		throws IOException
	{
		unzip(new ByteArrayInputStream(zipBytes), handler, logger);
	}

	public static void unzip(File[] zipFiles, boolean firstFlag, boolean secondFlag, MessageLogger logger)
		throws IOException
	{
		for (File zipFile : zipFiles)
		{
			// Each archive is read fully into memory and gets its own handler built from the file
			// and both flags.
			unzip(FileUtils.readFileToByteArray(zipFile), new ZipEntryHandlerFileSourceImpl(zipFile, firstFlag, secondFlag), logger);
		}
	}

	private static void writeFileToZip(ZipOutputStream zipOutputStream, File file, String entryName)
		throws IOException
	{
		zipOutputStream.putNextEntry(new ZipEntry(entryName));

		byte[] fileBytes = FileUtils.readFileToByteArray(file);

		zipOutputStream.write(fileBytes);

		zipOutputStream.closeEntry();
	}

	/**
	 * Recurses depth first; entry names always use "/", and an empty folder adds no entry because
	 * only files are written.
	 */
	private static void writeFolderToZip(ZipOutputStream zipOutputStream, File folder, String folderEntryName)
		throws IOException
	{
		for (File child : folder.listFiles())
		{
			String childEntryName = folderEntryName + "/" + child.getName();

			if (child.isDirectory())
			{
				writeFolderToZip(zipOutputStream, child, childEntryName);
			}
			else
			{
				writeFileToZip(zipOutputStream, child, childEntryName);
			}
		}
	}

	public static File zipFolder(File sourceFolder, File destinationFolder)
		throws IOException
	{
		if (sourceFolder == null)
		{
			throw new RuntimeException("The source folder is null");
		}

		// For a source folder "reports" this writes reports.zip with entries such as
		// reports/sub/a.txt; an existing file of that name is overwritten.
		File zipFile = new File(destinationFolder, sourceFolder.getName() + ".zip");

		ZipOutputStream zipOutputStream = null;
		try
		{
			zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));

			for (File child : sourceFolder.listFiles())
			{
				String childEntryName = sourceFolder.getName() + "/" + child.getName();

				if (child.isDirectory())
				{
					writeFolderToZip(zipOutputStream, child, childEntryName);
				}
				else
				{
					writeFileToZip(zipOutputStream, child, childEntryName);
				}
			}

			zipOutputStream.flush();
			// Closing inside the try lets failures while finishing the archive propagate;
			// closeQuietly covers the paths where an earlier step threw.
			zipOutputStream.close();
		}
		finally
		{
			IOUtils.closeQuietly(zipOutputStream);
		}

		return zipFile;
	}

	public static File zipSingleFile(File sourceFile, File destinationFolder)
		throws IOException
	{
		File zipFile = new File(destinationFolder, sourceFile.getName() + ".zip");

		ZipOutputStream zipOutputStream = null;
		try
		{
			zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));

			zipOutputStream.putNextEntry(new ZipEntry(sourceFile.getName()));

			byte[] fileBytes = FileUtils.readFileToByteArray(sourceFile);

			zipOutputStream.write(fileBytes);

			zipOutputStream.flush();
			// No closeEntry is needed because close finishes the open entry.
			zipOutputStream.close();
		}
		finally
		{
			IOUtils.closeQuietly(zipOutputStream);
		}

		return zipFile;
	}

	public static void zipSingleFile(File sourceFile, OutputStream outputStream)
		throws IOException
	{
		ZipOutputStream zipOutputStream = null;
		try
		{
			zipOutputStream = new ZipOutputStream(outputStream);

			zipOutputStream.putNextEntry(new ZipEntry(sourceFile.getName()));

			byte[] fileBytes = FileUtils.readFileToByteArray(sourceFile);

			zipOutputStream.write(fileBytes);

			zipOutputStream.flush();
			// This also closes the supplied outputStream.
			zipOutputStream.close();
		}
		finally
		{
			IOUtils.closeQuietly(zipOutputStream);
		}
	}
}
