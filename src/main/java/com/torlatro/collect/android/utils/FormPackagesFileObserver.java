/*
 * Watches one directory for zip files that may hold form packages and lets callers count, list and
 * install them. onEvent reacts to create, write, move and delete events on names ending in .zip by
 * sending a FORM_PACKAGE_ACTION broadcast with no extras. getAvailablePackages lists the
 * directory's zip files and keeps those that contain at least one .xml entry, and
 * installFormPackages passes that list to FormUtils. When the current workspace disallows outside
 * access, no broadcast is sent and the package list is empty.
 */
package com.torlatro.collect.android.utils;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.util.Log;

import com.torlatro.collect.util.FormUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.raltalor.collect.android.application.Collect;

public class FormPackagesFileObserver extends FileObserver {
    public static final String t = "FormPackages";
    public static final String FORM_PACKAGE_ACTION = "com.torlatro.android.intent.action.form.PACKAGE";

    final private String rootPath;

    public FormPackagesFileObserver(String path) {
        // The mask covers content changes, finished writes, renames in either direction, creation
        // and deletion.
        super(path, MODIFY | CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE);
        rootPath = path;
    }

    @Override
    public void onEvent(int event, String path) {
        // FileObserver can report a null path for some events; those are ignored.
        if (path == null) {
            return;
        }

        if (Collect.getCurrentWorkspace().doesNotAllowAnyOutsideAccess()) {
            return;
        }

        Log.d(t, path + " --> " + event);

        File file = new File(this.rootPath, path);
        // Lowercasing makes the extension check case-insensitive, so "FORMS.ZIP" also triggers a
        // broadcast.
        String name = file.getName().toLowerCase();

        if (!name.endsWith(".zip")) {
            return;
        }

        Log.w(t, path + " --> " + event);

        // The broadcast carries no extras, so receivers learn only that a zip in the directory
        // changed and must rescan it themselves.
        Intent it = new Intent();
        it.setAction(FORM_PACKAGE_ACTION);
        Collect.getInstance().sendBroadcast(it);
    }

    public int getAvailablePackagesCount() {
        return getAvailablePackages().size();
    }

    /***
     * Retrieve the list of form packages available to be installed.
     * Note: this method will return an empty list if the current workspace is not
     * allowed outside access.
     *
     * @return list of packages as File objects.
     */
    public List<File> getAvailablePackages() {
        if (Collect.getCurrentWorkspace().doesNotAllowAnyOutsideAccess()) {
            return Collections.emptyList();
        }

        File actionDirectory = new File(rootPath);

        // Only regular files pass, so a directory named like "x.zip" is skipped.
        File[] packages =  actionDirectory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".zip");
            }
        });

        // listFiles returns null when the path is not a directory or cannot be read.
        if (packages == null) {
            return Collections.emptyList();
        }

        List<File> list = new ArrayList<>();
        for (File file : packages) {
            if (isFormPackage(file)){
                list.add(file);
            }
        }
        return list;
    }

    /**
     * Opens the archive and scans entries until the first name ending in .xml, ignoring case. An
     * archive with no such entry, or one that throws while being read, yields false (the exception
     * is logged). The stream is closed in finally on every path.
     */
    private boolean isFormPackage(File file){
        ZipInputStream is = null;
        try {
            is = new ZipInputStream(new FileInputStream(file));
            ZipEntry entry;
            while ((entry = is.getNextEntry()) != null) {
                String name = entry.getName().toLowerCase();
                if (name.endsWith(".xml")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(t, "Cannot identify form package.", e);
            return false;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Rescans the directory at call time, so the list can differ from an earlier
     * getAvailablePackagesCount result.
     */
    public FormPackagesInstallResult installFormPackages(Context context) {
        List<File> packages = getAvailablePackages();
        return FormUtils.installZipPackages(packages, context);
    }
}
