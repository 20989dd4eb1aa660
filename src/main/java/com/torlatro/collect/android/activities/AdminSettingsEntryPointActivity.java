package com.torlatro.collect.android.activities;

/**
 * An activity that leads into the admin settings and may ask to be closed once the user got in
 * (or gave up at the password).
 */
public interface AdminSettingsEntryPointActivity {

    boolean shouldCloseAfterEntry();
}
