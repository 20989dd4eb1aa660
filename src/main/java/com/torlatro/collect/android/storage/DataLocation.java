/*
 * Maps each storage choice, kept as an admin setting string, to a root folder on the device, and
 * derives from that root the workspace's data folder, free space, used size and created
 * subfolders. Each constant supplies only its root folder and setting value; the shared methods
 * all build on getLocationRootFolder, so constants differ just through those overrides and
 * LEGACY's mount check. getDataRootFolder reads the current workspace, so its result follows
 * whichever workspace is active.
 */
package com.torlatro.collect.android.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.torlatro.collect.android.R;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.Utils;

import java.io.File;

import org.raltalor.collect.android.application.Collect;

public enum DataLocation {

    /**
     * Location to store TorlaTro's data in internal private storage on the device.
     */
    INTERNAL {
        @Override
        public File getLocationRootFolder(Context context){
            return context.getFilesDir();
        }

        @Override
        public String getAdminSettingValue() {
            return "internal";
        }
    },

    /**
     * Location to store TorlaTro's data in the app's external files directory.
     */
    EXTERNAL {
        @Override
        public File getLocationRootFolder(Context context) {
            return context.getExternalFilesDir(null);
        }

        @Override
        public String getAdminSettingValue() {
            return "external";
        }
    },

    /**
     * Location to store TorlaTro's data in the root directory of a shared external storage device.
     */
    LEGACY {
        @Override
        public boolean dataRootFolderExists(Context context) {
            // Shared external storage must be mounted; otherwise this throws rather than returning
            // false, so callers asking LEGACY must handle the exception.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                throw new RuntimeException(Collect.getInstance().getString(R.string.sdcard_unmounted));
            }

            return super.dataRootFolderExists(context);
        }

        @Override
        public File getLocationRootFolder(Context context) {
            return Environment.getExternalStorageDirectory();
        }

        @Override
        public String getAdminSettingValue() {
            return "legacy";
        }
    };

    public abstract String getAdminSettingValue();

    public abstract File getLocationRootFolder(Context context);

    public boolean dataRootFolderExists(Context context) {
        return getDataRootFolder(context).exists();
    }

    /**
     * Returns the data folder, i.e. the TorlaTro-internal root folder within the selected data
     * storage location.
     */
    public File getDataRootFolder(Context context) {
        // The workspace's root folder name is looked up on every call, not cached.
        return new File(getLocationRootFolder(context), Collect.getCurrentWorkspace().getRootFolderName());
    }

    public long getAvailableStorageSpace(Context context) {
        try {
            String locationRootFolder = getLocationRootFolder(context).getAbsolutePath();
            StatFs stat = new StatFs(locationRootFolder);
            long availableBlocks = stat.getAvailableBlocksLong();
            long blockSize = stat.getBlockSizeLong();
            // Free bytes in the location: available blocks times block size, e.g. 1000 blocks of
            // 4096 bytes gives 4,096,000.
            return availableBlocks * blockSize;
        } catch (Exception e) {
            Log.e("DataLocation", "Cannot calculate available storage: " + e.getMessage(), e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
        }

        // -1 signals the size could not be read, after the error was logged and appended to the
        // errors file.
        return -1;
    }

    public static DataLocation getBySettingValue(String value){
        for (DataLocation dataLocation : DataLocation.values()) {
            if (dataLocation.getAdminSettingValue().equals(value)) {
                return dataLocation;
            }
        }
        // Unknown or null values give null, so callers must handle a missing match.
        return null;
    }

    public File assertRootSubFolders(Context context, String... subFolders) {
        File rootFolder = getLocationRootFolder(context);
        for (String name : subFolders) {
            // Each name nests inside the previous one, so ("a", "b") yields root/a/b; with no
            // names the root itself is returned unchecked.
            rootFolder = assertSubFolder(context, rootFolder, name);
        }
        return rootFolder;
    }

    public File assertSubFolder(Context context, File parent, String subFolderName) {
        File subFolder = new File(parent, subFolderName);
        // mkdirs also creates missing parents; an existing path is accepted as is, even if it is a
        // file.
        if (!subFolder.exists() && !subFolder.mkdirs()) {
            throw new RuntimeException(context.getString(R.string.fs_create_folder_error, subFolder.getAbsolutePath()));
        }
        return subFolder;
    }

    public long getDataSize(Context context) {
        return Utils.calculateAllocatedSpace(getDataRootFolder(context));
    }
}
