package org.raltalor.collect.android.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.torlatro.collect.AppCompatPreferenceActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.util.IconOverride;

import org.raltalor.collect.android.application.Collect;

/**
 * General settings of the current workspace (R.xml.preferences, stored in its general settings
 * bundle). The server, user name and password can only be edited where the admin settings allow
 * it.
 */
public class PreferencesActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        initToolbar(IconOverride.SCTO_LOGO);

        getPreferenceManager().setSharedPreferencesName(Collect.getCurrentWorkspace().getGeneralSettingsBundleName());
        addPreferencesFromResource(R.xml.preferences);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.general_preferences));

        SharedPreferences adminPreferences = Collect.getWorkspaceAdminSettings();
        enableIfAllowed("client_name", adminPreferences.getBoolean(AdminPreferencesActivity.KEY_CHANGE_URL, true));
        enableIfAllowed("username", adminPreferences.getBoolean(AdminPreferencesActivity.KEY_CHANGE_USERNAME, true));
        enableIfAllowed("password", adminPreferences.getBoolean(AdminPreferencesActivity.KEY_CHANGE_PASSWORD, true));
    }

    private void enableIfAllowed(String key, boolean allowed) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(allowed);
        }
    }
}
