package com.torlatro.collect.enumerators;

import android.content.Context;

import com.torlatro.collect.android.task.UpdateCasesTask;
import com.torlatro.collect.cases.EnumeratorDataImportMonitor;
import com.torlatro.collect.common.cases.Case;
import com.torlatro.collect.common.enumerators.BaseEnumeratorsManager;
import com.torlatro.collect.common.enumerators.Enumerator;
import com.torlatro.collect.common.exceptions.CasesDBLockedException;
import com.torlatro.collect.common.logic.Identity;
import com.torlatro.commons.datasets.json.CasesManagementOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.external.ExternalSQLiteOpenHelper;

/**
 * The enumerators of the current workspace: the feature is on when the cases management options
 * name an enumerators dataset; the chosen enumerator is kept in the workspace's metadata folder
 * and limits the cases list to that enumerator's cases.
 */
public class EnumeratorsManager extends BaseEnumeratorsManager {

    public boolean isEnumeratorsFeatureEnabled() {
        return StringUtils.isNotBlank(Collect.getInstance().getCasesManager().getCasesManagementOptions().getEnumeratorDatasetId());
    }

    @Override
    public Enumerator getCurrentEnumerator() {
        File file = getCurrentEnumeratorFile();
        if (!file.exists()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(FileUtils.readFileToString(file, "UTF-8"));
            List<String> users = new ArrayList<>();
            JSONArray usersJson = json.optJSONArray("users");
            for (int i = 0; usersJson != null && i < usersJson.length(); i++) {
                users.add(usersJson.getString(i));
            }
            return new Enumerator(json.getString("id"), json.optString("name"), users);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Null forgets the chosen enumerator.
     */
    @Override
    public void setCurrentEnumerator(Enumerator enumerator) {
        File file = getCurrentEnumeratorFile();
        if (enumerator == null) {
            FileUtils.deleteQuietly(file);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("id", enumerator.getId());
            json.put("name", enumerator.getName());
            json.put("users", new JSONArray(enumerator.getUsers() == null ? Collections.emptyList() : enumerator.getUsers()));
            FileUtils.writeStringToFile(file, json.toString(), "UTF-8");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The chosen enumerator could not be saved: " + e.getMessage(), e);
        }
    }

    /**
     * The enumerators of the dataset that belong to the logged-in user (all of them with
     * includeAll), or just the one with enumeratorId when that is given.
     */
    public List<Enumerator> getUserEnumeratorsData(File enumeratorsDatabase, String enumeratorId, boolean includeAll) {
        Identity identity = Collect.getInstance().getAuthorizedIdentity();
        String username = identity != null ? identity.getUsername() : Collect.getCurrentWorkspace().retrieveUsername();
        return getEnumerators(enumeratorsDatabase, enumeratorId, username, includeAll, null);
    }

    /**
     * The cases to leave out of the list: with an enumerator chosen, those assigned to other
     * enumerators only.
     */
    public List<Case> getFilteredCases(Context context, CasesManagementOptions options, List<Case> cases) {
        List<Case> filteredOut = new ArrayList<>();
        Enumerator current = isEnumeratorsFeatureEnabled() ? getCurrentEnumerator() : null;
        if (current == null) {
            return filteredOut;
        }
        for (Case aCase : cases) {
            List<String> enumerators = aCase.getEnumerators();
            if (enumerators != null && !enumerators.isEmpty() && !enumerators.contains(current.getId())) {
                filteredOut.add(aCase);
            }
        }
        return filteredOut;
    }

    /**
     * Replaces the enumerators dataset database with the CSV read from the stream.
     */
    public List<String> updateEnumeratorsDatabase(String enumeratorsDatasetId, String serverId, File enumeratorsDatabase,
                                                  InputStream inputStream, String inputFilename, UpdateCasesTask progressPublisher)
            throws IOException, CasesDBLockedException {
        synchronized (enumeratorsDatabaseLock) {
            if (enumeratorsDatabaseLock.getValue() != null) {
                throw new CasesDBLockedException(enumeratorsDatabaseLock.getValue().toString());
            }
            enumeratorsDatabaseLock.setValue("Updating enumerators from " + inputFilename + ".");
        }
        ExternalSQLiteOpenHelper helper = new ExternalSQLiteOpenHelper(enumeratorsDatabase);
        try {
            helper.importFromCSV(inputStream, inputFilename,
                    new EnumeratorDataImportMonitor(progressPublisher, null, Collections.singletonList(ENUMERATOR_ID_COLUMN_DATASET)));
        } finally {
            helper.close();
            synchronized (enumeratorsDatabaseLock) {
                enumeratorsDatabaseLock.setValue(null);
            }
        }
        return new ArrayList<>();
    }

    private File getCurrentEnumeratorFile() {
        return new File(Collect.getMetaDataPath(), CURRENT_ENUMERATOR_FILE_NAME);
    }
}
