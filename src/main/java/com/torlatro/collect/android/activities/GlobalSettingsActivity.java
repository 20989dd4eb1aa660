/*
 * Shows the app-wide settings screen from the global_settings resource, stored in the shared
 * preferences file named "app-wide". Changing the debug_mode checkbox applies the debugging change
 * at once. The info entry shows the app's web address in its summary, and the system_settings
 * entry opens this app's page in the system's app details settings.
 */
package com.torlatro.collect.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.torlatro.collect.AppCompatPreferenceActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.debug.DebugUtils;
import com.torlatro.collect.util.IconOverride;

public class GlobalSettingsActivity extends AppCompatPreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        initToolbar(IconOverride.SCTO_LOGO);

        PreferenceManager prefMgr = getPreferenceManager();
        // Must be set before addPreferencesFromResource, so the loaded preferences read and write
        // this file and not the default one.
        prefMgr.setSharedPreferencesName("app-wide");
        addPreferencesFromResource(R.xml.global_settings);
        setTitle(getString(R.string.global_settings));

        CheckBoxPreference debugMode = (CheckBoxPreference) findPreference("debug_mode");
        debugMode
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        DebugUtils.applyDebuggingStuff(GlobalSettingsActivity.this,
                                (Boolean) newValue);
                        // Returning true lets the new checkbox value be saved after the change has
                        // been applied.
                        return true;
                    }
                });

        PreferenceScreen info = (PreferenceScreen) findPreference("info");
        info.setSummary(getString(R.string.click_to_web, getString(R.string.app_url)));

        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        PreferenceScreen appDetailPrefs =
                (PreferenceScreen) findPreference("system_settings");
        // The "package" scheme with this app's package name tells the details screen which app to
        // show.
        i.setData(Uri.fromParts("package", getPackageName(), null));
        appDetailPrefs.setIntent(i);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Shows the new value as the summary; newValue must be a CharSequence, and returning true
        // keeps the change.
        preference.setSummary((CharSequence) newValue);
        return true;
    }
}
