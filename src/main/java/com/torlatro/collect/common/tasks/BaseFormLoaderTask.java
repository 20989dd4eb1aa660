package com.torlatro.collect.common.tasks;

import android.os.Bundle;
import android.util.Log;

import com.torlatro.collect.common.database.BaseItemsetDbAdapter;
import com.torlatro.collect.common.logic.FECWrapper;
import com.torlatro.collect.util.GroupReferencesLabelReplacer;
import com.torlatro.commons.datasets.json.DatasetInfo;
import com.torlatro.elrovex.external.ExternalDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang3.mutable.MutableObject;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.services.PropertyManager;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.xform.parse.XFormParser;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.external.ExternalDataReaderImpl;
import org.raltalor.collect.android.listeners.FormLoaderListener;

/**
 * What loading a form takes, besides the steps of FormLoaderTask: the form and instance to load,
 * the case and launch parameters, where to go once loaded, the engine's setup, reading a saved
 * instance and the form's external data, and the outcome for the listener.
 */
public class BaseFormLoaderTask {

    private static final String TAG = "FormLoaderTask";
    private static final String ITEMSETS_CSV = "itemsets.csv";

    private String mInstancePath;
    private final String mCaseId;
    private final String mXPath;
    private String mWaitingXPath = null;
    private final Bundle parametersBundle;
    private String mErrorMsg;
    private ExternalDataManager<?> externalDataManager;
    private FECWrapper data;
    private FormLoaderListener mStateListener;
    private boolean pendingActivityResult;
    private int requestCode;
    private int resultCode;

    /**
     * @param formPath     the form to load (FormLoaderTask is given it again to run)
     * @param instancePath the saved instance to load, or null for a blank form
     * @param xPath        the position to go to once loaded (FormController.getXPath), or null
     */
    public BaseFormLoaderTask(String formPath, String instancePath, String caseId, String xPath, Bundle parametersBundle) {
        this.mInstancePath = instancePath;
        this.mCaseId = caseId;
        this.mXPath = xPath;
        this.parametersBundle = parametersBundle;
    }

    /**
     * Sets the engine up before a form is read: an output naming a group shows the group's label,
     * and the device's id and the user name are the properties that preloads and property() read.
     */
    public static void initializeElroVex() {
        FormDef.setGroupReferencesReplacer(new GroupReferencesLabelReplacer());
        PropertyManager.__().setProperty("deviceid",
                new org.raltalor.collect.android.logic.PropertyManager(Collect.getInstance()).getSingularProperty("uri:deviceid"));
        PropertyManager.__().setProperty("username", Collect.getInstance().getDetailedUsername());
    }

    public static String getT() {
        return TAG;
    }

    /**
     * The engine keeps no serialized copy of a parsed form (its cache always misses, and the form
     * is parsed on each load), so nothing is written.
     */
    public static void serializeFormDef(FormDef formDef, String formPath, String cachePath) {
    }

    /**
     * Takes the instance saved in the XML file (a saved instance or a save point) into the form.
     * A case id the save point kept (BaseSavePointTask.CASE_ID_ATTRIBUTE) goes to caseIdOut, when
     * one is given.
     */
    public static void importData(File instanceXml, FormEntryController fec, MutableObject<String> caseIdOut) {
        TreeElement root;
        try (Reader reader = new InputStreamReader(new FileInputStream(instanceXml), StandardCharsets.UTF_8)) {
            root = TreeElement.fromXml(XFormParser.getXMLDocument(reader).getRootElement());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the saved instance " + instanceXml.getName() + ": " + e.getMessage(), e);
        }
        String caseId = root.getAttributeValue(null, BaseSavePointTask.CASE_ID_ATTRIBUTE);
        root.setAttribute(null, BaseSavePointTask.CASE_ID_ATTRIBUTE, null);
        if (caseIdOut != null) {
            caseIdOut.setValue(caseId);
        }
        fec.getModel().getForm().importInstance(root);
    }

    public static String getItemsetsCsv() {
        return ITEMSETS_CSV;
    }

    /**
     * Imports the folder's CSV files (itemsets.csv aside) for pulldata() and search(); with
     * datasets given, only the files of those datasets ("<dataset id>.csv").
     */
    public void loadExternalData(File folder, ExternalDataReaderImpl reader, SortedSet<DatasetInfo> datasets) {
        File[] files = folder.listFiles();
        Map<String, File> csvFiles = new HashMap<>();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (!name.toLowerCase().endsWith(".csv") || name.equalsIgnoreCase(ITEMSETS_CSV)) {
                continue;
            }
            String dataset = name.substring(0, name.length() - 4);
            boolean attached = datasets == null;
            for (DatasetInfo info : datasets == null ? new DatasetInfo[0] : datasets.toArray(new DatasetInfo[0])) {
                attached |= dataset.equals(info.getId());
            }
            if (attached) {
                csvFiles.put(dataset, file);
            }
        }
        reader.doImport(csvFiles);
    }

    /**
     * Imports the itemsets CSV into the itemsets database under the metadata folder, under its
     * hash. A file that cannot be read leaves the itemset choices empty.
     */
    public void readCSV(File itemsetsCsv, String hash, String metaDataPath) {
        BaseItemsetDbAdapter adapter = new BaseItemsetDbAdapter(metaDataPath).open();
        try {
            adapter.importItemsets(itemsetsCsv, hash);
        } catch (IOException e) {
            Log.e(TAG, "Cannot import " + itemsetsCsv + ": " + e.getMessage(), e);
        } finally {
            adapter.close();
        }
    }

    public boolean isStartingFromABlankForm() {
        return mInstancePath == null;
    }

    public String getmInstancePath() {
        return mInstancePath;
    }

    public void setmInstancePath(String mInstancePath) {
        this.mInstancePath = mInstancePath;
    }

    public String getmCaseId() {
        return mCaseId;
    }

    public Bundle getParametersBundle() {
        return parametersBundle;
    }

    public String getmXPath() {
        return mXPath;
    }

    /** The question that waits for another app's answer once loaded, or null (none is given here). */
    public String getmWaitingXPath() {
        return mWaitingXPath;
    }

    public String getmErrorMsg() {
        return mErrorMsg;
    }

    public void setmErrorMsg(String mErrorMsg) {
        this.mErrorMsg = mErrorMsg;
    }

    public ExternalDataManager<?> getExternalDataManager() {
        return externalDataManager;
    }

    public void setExternalDataManager(ExternalDataManager<?> externalDataManager) {
        this.externalDataManager = externalDataManager;
    }

    public FECWrapper getData() {
        return data;
    }

    public void setData(FECWrapper data) {
        this.data = data;
    }

    public FormLoaderListener getmStateListener() {
        return mStateListener;
    }

    public void setFormLoaderListener(FormLoaderListener listener) {
        synchronized (this) {
            mStateListener = listener;
        }
    }

    /** Whether another app's result arrived while the form was loading (then requestCode and resultCode hold it). */
    public boolean isPendingActivityResult() {
        return pendingActivityResult;
    }

    public void setPendingActivityResult(boolean pendingActivityResult) {
        this.pendingActivityResult = pendingActivityResult;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
