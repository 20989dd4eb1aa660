package com.torlatro.collect.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torlatro.collect.android.provider.SCTOInstanceBackupProviderAPI;
import com.torlatro.collect.common.exceptions.BackupException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Utility class for restoring instances in the device.
 *
 * More information about how the backup routine works can be found in <code>BackupUtils</code> class.
 */
public class RestoreUtils {

    /**
     * Restores all backed up instances. Restoring an instance means copying the correspondent folder
     * from the application private dir into the device external storage, and re-registering it on the
     * content provider.
     * 
     * @throws IOException - if something went wrong during any file operation
     * @throws BackupException - if the backup metadata could not be found or any other error has occurred.
     */
    public static void restoreInstances() throws BackupException, IOException {
    	// For each backed-up row: remove the live metadata, insert the backed-up metadata, then
    	// copy the folder. An exception stops the loop, and instances handled before it stay
    	// restored.
    	Cursor cursor = null;

    	try {
            // fetching all instances metadata
    		cursor = Collect.getInstance().getContentResolver().query(
    				SCTOInstanceBackupProviderAPI.CONTENT_URI, null, null, null, null);
    		
    		// for each retrieved instance metadata
    		if(cursor != null && cursor.getCount() > 0) {
    			// Rewinds to before the first row so the first moveToNext lands on row 0.
    			cursor.moveToPosition(-1);
            
    			while(cursor.moveToNext()) {
    				// The instance file path is the key shared by the backup and instance
    				// providers.
    				String instancePath = cursor.getString(cursor.getColumnIndex("instanceFilePath"));
    
    				// deleting it from the instances content provider
    				BackupUtils.deleteInstanceMetadata(InstanceProviderAPI.CONTENT_URI, 
                            instancePath);
    			
	    			// restoring metadata and folder from the backup
	    			restoreInstanceMetadata(instancePath);
	    			// Runs after the metadata insert, so a failing copy leaves the metadata
	    			// already registered.
	    			restoreInstanceFolder(instancePath);
    			
    			}
    		}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    }

    /**
     * Restores the metadata in the instances content provider
     * 
     * @param instanceFilePath - the instance path to be restored
     * @throws BackupException - if the backup metadata could not be found
     */
    private static void restoreInstanceMetadata(String instanceFilePath) throws BackupException {
        Cursor cursor = null;
        ContentResolver contentResolver = Collect.getInstance().getContentResolver();
        String selection = "instanceFilePath=?";
        // Looks the backup row up again by path; if several rows share the path, the first is
        // used.
        String[] selectionArgs = {instanceFilePath};

        try {
            
        	 // fetching instance metadata from the backup provider
            cursor = contentResolver.query(SCTOInstanceBackupProviderAPI.CONTENT_URI, null, 
        					selection, selectionArgs, null);
        	
        	// With no row this throws after the live metadata was already deleted by the caller.
        	if (cursor != null && cursor.moveToFirst()) {
        		String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            	String instPath = cursor.getString(cursor.getColumnIndex("instanceFilePath"));
            	String submissionUri = cursor.getString(cursor.getColumnIndex("submissionUri"));
            	String status = cursor.getString(cursor.getColumnIndex("status"));
            	String canEditWhenComplete = cursor.getString(cursor.getColumnIndex("canEditWhenComplete"));
            	// Every column is read and written back as a string.
            	String date = cursor.getString(cursor.getColumnIndex("date"));
            	String displaySubtext = cursor.getString(cursor.getColumnIndex("displaySubtext"));
            	String jrFormId = cursor.getString(cursor.getColumnIndex("jrFormId"));
            	String jrVersion = cursor.getString(cursor.getColumnIndex("jrVersion"));
            	String caseID = cursor.getString(cursor.getColumnIndex("caseID"));
            	String userName = cursor.getString(cursor.getColumnIndex("username"));
            	// creating and populating the content values that will be inserted in the instances provider
            	ContentValues contentValues = new ContentValues();
            	contentValues.put("displayName", displayName);
            	contentValues.put("instanceFilePath", instPath);
            	contentValues.put("submissionUri", submissionUri);
            	contentValues.put("status", status);
				contentValues.put("canEditWhenComplete", canEditWhenComplete);
				contentValues.put("date", date);
				contentValues.put("displaySubtext", displaySubtext);
				contentValues.put("jrFormId", jrFormId);
				contentValues.put("jrVersion", jrVersion);
				contentValues.put("caseID", caseID);
				contentValues.put("username", userName);
				
				Uri instance = contentResolver.insert(
						InstanceProviderAPI.CONTENT_URI, contentValues);
				
				String uri = instance.toString();
				Log.w("SCTO_Backup", "Metadata were restored under: " + uri);
            } else {
                throw new BackupException("Backup metadata not found");
            }
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }
    }

    /**
     * Restores the folder into the form's location
     * 
     * @param instanceFilePath - The stored file path
     * @throws BackupException
     * @throws IOException
     */
    private static void restoreInstanceFolder(String instanceFilePath) throws BackupException, IOException {
    	// The folder name is the instance file's parent, e.g.
    	// ".../instances/household_abc/household_abc.xml" gives "household_abc".
    	String instanceFolderName = new File(instanceFilePath).getParentFile().getName();
    	File backupLocation = BackupUtils.getInstancesBackupLocation(Collect.getInstance().getBaseContext().getFilesDir());
        
        // looking for the instance folder among the backed up ones
        File[] instances = backupLocation.listFiles();
        // If no backed-up folder matches, the method returns without error.
        if (instances != null) {
        	
        	for (File instance : instances) {
	    		// Compared case-insensitively; only the first match is restored.
	    		if (instance.getName().equalsIgnoreCase(instanceFolderName)) {
	    			// deleting it, in case it still exists in the external storage
	                File instanceDir = new File(Collect.getInstancesPath(), instance.getName());
	                // Deleted first so the copy does not merge old files with the backed-up ones.
	                if (instanceDir.exists()) {
	                    Log.w("SCTO_Backup", "Instance " + instance.getName() + " already there. " + 
	                            "Deleting existing form from the external storage...");
	                    FileUtils.forceDelete(instanceDir);
	                    Log.w("SCTO_Backup", "Done. Restoring now...");
	                }
	                // copying the instance folder from the backup location into external storage
	                FileUtils.copyDirectoryToDirectory(instance, 
	                        new File(Collect.getInstancesPath()));
	                Log.w("SCTO_Backup", "Restore was successful for instance " + instance.getName());
	                return;
        		}
        	}
        }
    }
}
