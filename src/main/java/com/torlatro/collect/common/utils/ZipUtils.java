package com.torlatro.collect.common.utils;

import com.torlatro.collect.common.report.AndroidMessageLogger;

import java.io.File;
import java.io.IOException;

public final class ZipUtils {

	static final String TAG = "ZipUtils";

	/**
	 * Unzips the given zip files, logging through an Android message logger.
	 */
	public static void unzip(File[] zipfiles, boolean deleteZipfileAfterExtraction, boolean preservePathsWhileImporting)
			throws Exception {
		com.torlatro.commons.utils.ZipUtils.unzip(zipfiles, deleteZipfileAfterExtraction, preservePathsWhileImporting,
				new AndroidMessageLogger(TAG));
	}

	/**
	 * Extracts and returns the first file in the given zip file
	 */
	public static File extractFirstZipEntry(File compressedFiles, boolean deleteCompressedFileAfterwards) throws IOException {
		return com.torlatro.commons.utils.ZipUtils.extractFirstZipEntry(compressedFiles, deleteCompressedFileAfterwards,
				new AndroidMessageLogger(TAG));
	}
}
