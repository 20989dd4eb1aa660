package org.raltalor.collect.android.cases;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the cases tests set up in the current workspace: the household form, and the cases
 * dataset of the local Wi-Fi server as a cases update leaves it (its source file and its database).
 */
public final class CasesTestData {

    public static final String CASES = "id,label,formids,users,roles,sortby,town\n"
            + "c1,Smith family,household,,,2,Paris\nc2,Jones family,household,,,1,Lyon\nc3,Brown family,market,,,3,Nice\n";

    private CasesTestData() {
    }

    public static void allowCases() {
        Collect.getWorkspaceAdminSettings().edit().putBoolean("manage_cases", true).commit();
    }

    public static void installHouseholdForm() throws IOException {
        File form = new File(Collect.getFormsPath(), "household.xml");
        FileUtils.writeStringToFile(form, IOUtils.toString(CasesTestData.class.getResourceAsStream("/forms/household.xml"),
                StandardCharsets.UTF_8), "UTF-8");
        ContentValues values = new ContentValues();
        values.put("displayName", "Household");
        values.put("displaySubtext", "");
        values.put("jrFormId", "household");
        values.put("jrVersion", "3");
        values.put("formFilePath", form.getAbsolutePath());
        values.put("formMediaPath", new File(Collect.getFormsPath(), "household-media").getAbsolutePath());
        values.put("jrcacheFilePath", new File(Collect.getCachePath(), "household.formdef").getAbsolutePath());
        Collect.getInstance().getContentResolver().insert(FormsProviderAPI.CONTENT_URI, values);
    }

    public static void plantCases(String csv, String settingsJson) throws IOException {
        FileUtils.writeStringToFile(new File(Collect.getCasesPath(), "cases-source.json"),
                "{\"sourceInfo\":\"local wi-fi\",\"retrievalTimestamp\":1700000000000,\"casesDatasetId\":\"cases\"}", "UTF-8");
        if (settingsJson != null) {
            FileUtils.writeStringToFile(new File(Collect.getCasesPath(), "cases-settings.json"), settingsJson, "UTF-8");
        }
        Collect.getInstance().getCasesManager().updateDatabase("local wi-fi",
                new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "cases.csv", null, "cases");
    }

    /**
     * A device with Google Play services, once present is set (tests that use it instrument
     * com.google.android.gms.common).
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {

        public static boolean present;

        @RealObject
        private GoogleApiAvailability realObject;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return present ? ConnectionResult.SUCCESS : Shadow.directlyOn(realObject, GoogleApiAvailability.class,
                    "isGooglePlayServicesAvailable", ClassParameter.from(Context.class, context));
        }
    }
}
