/*
 * Shows an about screen. The activity sets its layout, title and toolbar, then swaps in a
 * preference fragment that loads its entries from an XML resource. The fragment rewrites the
 * version and device entries' titles as HTML built from string resources, the OS release and a
 * device id property. It routes clicks on the about and licenses entries to its own handler, which
 * opens a web page or a licenses activity.
 */
package org.raltalor.collect.android.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.util.HTMLUtils;
import com.torlatro.collect.util.IconOverride;
import com.torlatro.collect.util.UIUtils;

import org.raltalor.collect.android.activities.OpenSourceLicensesActivity;
import org.raltalor.collect.android.logic.PropertyManager;

public class AboutPreferencesActivity extends AppCompatDefaultActivity {

    private final static String TORLATRO_WEBSITE = "https://www.formsvendor.example";

    public static final String KEY_VERSION = "version";
    public static final String KEY_DEVICE_INFO = "device_info";
    public static final String KEY_ABOUT = "about";
    public static final String KEY_OPEN_SOURCE_LICENSES = "open_source_licenses";

    public static class AboutPreferenceFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before the findPreference calls below; until the XML is loaded they find
            // nothing, and the setTitle calls would then fail.
            addPreferencesFromResource(R.xml.about_preferences);

            PreferenceScreen version = (PreferenceScreen)findPreference(KEY_VERSION);
            version.setTitle(HTMLUtils.fromHtml("<b>" + getString(R.string.app_name) + "</b>"
                + "<br/>Version: 2.81.4"
                + "<br/>Build: " + getString(R.string.build_id)));

            String androidVersion = Build.VERSION.RELEASE;
            // Whatever string the property lookup returns is appended as-is, so a null id would
            // show as the text null.
            String deviceId = new PropertyManager(getActivity()).getSingularProperty("ui:deviceid");
            PreferenceScreen deviceInfo = (PreferenceScreen)findPreference(KEY_DEVICE_INFO);
            deviceInfo.setTitle(HTMLUtils.fromHtml("<b>" + getString(R.string.about_device_info) + "</b>"
                + "<br/>" + getString(R.string.about_android_version) + ": " + androidVersion
                + "<br/>" + getString(R.string.about_device_id) + " " + deviceId));

            PreferenceScreen about = (PreferenceScreen)findPreference(KEY_ABOUT);
            PreferenceScreen licenses = (PreferenceScreen)findPreference(KEY_OPEN_SOURCE_LICENSES);

            about.setOnPreferenceClickListener(this);
            licenses.setOnPreferenceClickListener(this);

            // The title comes from a format string resource, with a fixed range string filled into
            // its placeholder.
            licenses.setTitle(getString(R.string.all_open_source_licenses_summary, "2012-24"));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            ListView listView = (ListView) view.findViewById(android.R.id.list);
            // Sets only the left and right padding, to 16 dp converted to pixels for this device's
            // density, and keeps the list's existing top and bottom padding.
            listView.setPadding(
                    UIUtils.dipToPx(view.getContext(), 16),
                    listView.getPaddingTop(),
                    UIUtils.dipToPx(view.getContext(), 16),
                    listView.getPaddingBottom()
            );

        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // A key other than the two below matches no case, yet the method still returns true,
            // so the click counts as handled.
            switch (preference.getKey()) {
                case KEY_ABOUT:
                    // Opens the website constant in whichever app handles a view intent for that
                    // URI.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TORLATRO_WEBSITE)));
                    break;
                case KEY_OPEN_SOURCE_LICENSES:
                    startActivity(
                        new Intent(
                            getActivity().getApplicationContext(),
                            OpenSourceLicensesActivity.class)
                    );
                    break;
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        setTitle(getString(R.string.about_title));
        initToolbar(IconOverride.SCTO_LOGO);

        // Replace rather than add, so a recreated activity swaps in a fresh fragment instead of
        // stacking a second one on top of the restored one.
        getFragmentManager().beginTransaction().replace(R.id.content, new AboutPreferenceFragment()).commit();
    }
}
