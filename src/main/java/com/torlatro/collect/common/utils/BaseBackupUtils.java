/*
 * Tests whether a timestamp falls before a backup window that reaches back a fixed 30 days from
 * now.
 */
package com.torlatro.collect.common.utils;

import com.torlatro.collect.common.exceptions.BackupException;

public class BaseBackupUtils {

	public static final String LOGGER = "SCTO_Backup";

	protected static final long MB_TO_PRESERVE_IN_INTERNAL_MEMORY = 10L;

	public static boolean isOlderThan(int daysToBackup, long timeInMs) {

		long backupStartTimeInMs = System.currentTimeMillis() - BaseUtils.toMillis(daysToBackup);

		// The comparison is strict, so a time exactly at the cutoff does not count as older.
		return timeInMs < backupStartTimeInMs;
	}

	public static int getDaysToBackup() throws BackupException {
		return 30;
	}
}
