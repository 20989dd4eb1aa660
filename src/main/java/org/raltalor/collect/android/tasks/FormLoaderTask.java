/*
 * Loads a form definition in the background and turns it into a ready FormController, or returns
 * null and leaves an error message in the shared BaseFormLoaderTask. It reads a serialized cache
 * named by the MD5 of the XML when one exists, and otherwise parses the XML and writes the cache.
 * It then registers external data and function handlers on the FormDef, and starts either a blank
 * instance in a new timestamped folder or saved data, preferring a newer savepoint file.
 * Afterwards it imports itemsets.csv only when its hash changed and registers field plugins from
 * the media folder. Progress strings pass through publishProgress to onProgressUpdate, which sends
 * them to the state listener as main or sub steps; onPostExecute reports success or the error.
 */
package org.raltalor.collect.android.tasks;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.handlers.ParametersFunctionHandler;
import com.torlatro.collect.android.logic.CollectIsPhoneAppFunctionHandler;
import com.torlatro.collect.android.logic.DeviceInfoFunctionHandler;
import com.torlatro.collect.android.logic.PhoneCallDurationFunctionHandler;
import com.torlatro.collect.android.logic.PhoneCallLogFunctionHandler;
import com.torlatro.collect.android.storage.StorageManager;
import com.torlatro.collect.common.external.DataImportMonitor;
import com.torlatro.collect.common.logic.FECWrapper;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.report.AndroidMessageLogger;
import com.torlatro.collect.common.tasks.BaseFormLoaderTask;
import com.torlatro.collect.common.tasks.BaseSaveToDiskTask;
import com.torlatro.collect.common.tasks.ProgressPublisher;
import com.torlatro.collect.debug.DebugUtils;
import com.torlatro.collect.report.CollectErrorHandler;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.datasets.json.DatasetInfo;
import com.torlatro.commons.fieldplugins.FieldPluginAttachmentHandler;
import com.torlatro.commons.fieldplugins.FieldPluginsManager;
import com.torlatro.commons.fieldplugins.FieldPluginsUtils;
import com.torlatro.commons.utils.SharedUtils;
import com.torlatro.elrovex.form.DurationClock;
import com.torlatro.elrovex.functionhandlers.CaseIDFunctionHandler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.debug.Event;
import org.elrovex.debug.EventNotifier;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xform.util.XFormUtils;
import org.elrovex.xpath.XPathTypeMismatchException;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ItemsetDbAdapter;
import org.raltalor.collect.android.external.ExternalDataManagerImpl;
import org.raltalor.collect.android.external.ExternalDataReaderImpl;
import org.raltalor.collect.android.external.handler.ExternalDataHandlerPull;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Background task for loading a form.
 */

public class FormLoaderTask extends AsyncTask<String, String, FECWrapper>
        implements ProgressPublisher, DataImportMonitor {

    /**
     * Name of the file in the export folder that receives the printed trigger list, written only
     * when debug mode is on.
     */
    public static final String TRIGGERS_DEBUG_LOG_FILENAME = "triggers_debug.log";

    /**
     * Holds the intent passed to setActivityResult; getIntent returns null until that method has
     * been called.
     */
    private Intent intent = null;

    /**
     * Holds the shared state: paths, case ID, target XPaths, error message, state listener,
     * external data manager and the final FECWrapper. Most methods here read and write that state
     * instead of keeping their own fields.
     */
    private BaseFormLoaderTask base;

    /**
     * Chooses where shared datasets are read from when the ExternalDataManagerImpl is built in
     * doInBackground, so it must be set before the task executes.
     */
    private boolean hasFormVersionOverride;

    /**
     * The form path given here goes to BaseFormLoaderTask; doInBackground reads the form from
     * params[0] instead.
     */
    public FormLoaderTask(String formPath, String instancePath, String caseId, String xPath, Bundle parametersBundle) {
        base = new BaseFormLoaderTask(formPath, instancePath, caseId, xPath, parametersBundle);
    }

    @Override
    protected FECWrapper doInBackground(String... params) {
        // Clears the message left by any earlier run, so the null check after parsing reflects
        // only this load.
        base.setmErrorMsg(null);

        // The caller must pass the form XML path as the first execute argument.
        String formPath = params[0];
        File formXml = new File(formPath);
        // The cache name comes from the XML content, so any edit to the form gives a new name and
        // an older cache is not reused. A hash of abc gives <cache>/abc.formdef.
        String formHash = FileUtils.getMd5Hash(formXml);
        File formBin = new File(Collect.getCachePath() + File.separator + formHash + ".formdef");

        BaseFormLoaderTask.initializeElroVex();

        FormDef formDef = null;
        FileInputStream fis = null;

        publishProgress("MAIN_STEP", Collect.getInstance().getString(R.string.survey_loading_reading_form_message));

        // A static setting: it applies to every FormDef created after this call, not only to this
        // form.
        FormDef.setDefaultMaximumRepeatsPerGroup(1000);
        // Durations are measured with SystemClock.uptimeMillis, which counts from boot and does
        // not follow changes to the wall clock.
        FormDef.setDefaultDurationClock(new DurationClock() {
            @Override
            public long getClockMillis() {
                return SystemClock.uptimeMillis();
            }
        });

        // Try to load the form definition from the cache
        if ( formBin.exists() ) {
            Log.i(BaseFormLoaderTask.getT(), "Attempting to load " + formXml.getName() + " from cached file: " + formBin.getAbsolutePath());
            // Passing this task as publisher makes a deserialization failure appear as a main
            // progress step.
            formDef = deserializeFormDef(formBin, this);
            if (formDef == null) {
                // some error occurred with deserialization. Remove the file, and make
                // it get reconstructed.
                Log.w(BaseFormLoaderTask.getT(), "Deserialization FAILED!  Deleting cache file: " + formBin.getAbsolutePath());
                // Deleting the file sends control into the parse branch below, which writes a
                // fresh cache.
                formBin.delete();
            }
        }

        if (formDef == null) {
            // The exception is kept and handled after finally, so the stream is closed before the
            // error is logged and stored.
            Exception e = null;
            try {
                Log.i(BaseFormLoaderTask.getT(), "Attempting to load from: " + formXml.getAbsolutePath());
                fis = new FileInputStream(formXml);
                formDef = XFormUtils.getFormFromInputStream(fis);

                if (formDef == null) {
                    base.setmErrorMsg("Error reading XForm file");
                } else {
                    // Writes the cache only after a successful parse, so the next load of the
                    // unchanged file can take the cached branch.
                    BaseFormLoaderTask.serializeFormDef(formDef, formPath, Collect.getCachePath());
                }
            } catch (Exception e1) {
                e = e1;
            } finally {
                IOUtils.closeQuietly(fis);
            }
            if (e != null) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                base.setmErrorMsg(e.getMessage());
                e.printStackTrace();
            }
        }

        // Returning null makes onPostExecute call loadingError with the message stored in base.
        if ( base.getmErrorMsg() != null || formDef == null) {
            return null;
        }

        // initialize the case ID in the form before we run any triggers.
        formDef.setCaseId(base.getmCaseId());

        // add function handlers for elrovex methods
        formDef.getEvaluationContext().addFunctionHandler(new ParametersFunctionHandler(base.getParametersBundle(), formDef));

        // Drops the extension: survey.xml gives survey, and the media folder is survey-media in
        // the same directory.
        String formFileName = formXml.getName().substring(0, formXml.getName().lastIndexOf("."));
        File mediaFolder = new File(formXml.getParent(), formFileName + "-media");
        String formServerName = Utils.getFormServerName(formPath);

        // The media folder is loaded with no dataset definitions. The server shared folder is
        // loaded with the attached dataset definitions.
        SortedSet<DatasetInfo> datasetDefinitions = FormUtils.getAttachedDatasets(formPath);
        // Read external data from media folder & server data folder.
        try {
            // This task serves as the DataImportMonitor, so the reader's progress messages reach
            // publishExternalDataLoadingProgress and are shown as main steps.
            ExternalDataReaderImpl externalDataReader = new ExternalDataReaderImpl(this);
            base.loadExternalData(mediaFolder, externalDataReader, null);
            base.loadExternalData(new File(Collect.getServerSharedDatasetPath(formServerName)), externalDataReader, datasetDefinitions);
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            base.setmErrorMsg(e.getMessage());
            e.printStackTrace();
            return null;
        }

        File instancePath;
        // A blank form gets a newly created instance path. Otherwise the path of the saved
        // instance from base is reused.
        if ( base.isStartingFromABlankForm() ) {
            // Create the instance folder and instance file path for a blank form, so the attached
            // datasets can be copied into the instance folder.
            String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
            String file = formPath.substring(formPath.lastIndexOf('/') + 1, formPath.lastIndexOf('.'));
            String path = Collect.getInstancesPath() + File.separator + file + "_" + time;
            try {
                // If the folder cannot be created, loading stops with a message that includes the
                // IO error.
                org.apache.commons.io.FileUtils.forceMkdir(new File(path));
            } catch (IOException err) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(err, Collect.getInstance());
                base.setmErrorMsg("I'm sorry, but the submission's directory can't be created. Reason: " + err.getMessage());
                err.printStackTrace();
                return null;
            }
            instancePath = new File(path + File.separator + file + "_" + time + ".xml");
            // copy the attached datasets to the instance folder.
            boolean shouldProcessDatasets = datasetDefinitions != null && !datasetDefinitions.isEmpty();
            if (shouldProcessDatasets) {
                String serverSharedDatasetPath = Collect.getServerSharedDatasetPath(formServerName);
                if (StringUtils.isNotBlank(serverSharedDatasetPath)) {
                    File serverSharedFolder = new File(serverSharedDatasetPath);
                    if (serverSharedFolder.exists()) {
                        FormUtils.copySharedDatasetsInInstanceFolder(datasetDefinitions, serverSharedFolder, new File(path));
                    }
                }

            }
        } else {
            instancePath = new File(base.getmInstancePath());
        }

        // With a version override, datasets come from the server shared folder. Otherwise they
        // come from a sharedDatasets folder next to the instance file.
        File sharedDatasetsFolder = isHasFormVersionOverride() ? new File(Collect.getServerSharedDatasetPath(formServerName)) : new File(instancePath.getParentFile(), "sharedDatasets");
        base.setExternalDataManager(new ExternalDataManagerImpl(sharedDatasetsFolder, mediaFolder, formServerName));
        // The same manager is stored in base and on the FormDef, so onCancelled can close the one
        // the form uses.
        formDef.setExternalDataManager(base.getExternalDataManager());
        // set external data handler to use custom handler for pulldata()
        ExternalDataHandlerPull externalDataHandlerPull = new ExternalDataHandlerPull(base.getExternalDataManager());
        formDef.getEvaluationContext().addFunctionHandler(externalDataHandlerPull);

        // Handler for username(): it declares no prototypes, ignores its arguments and returns the
        // app's detailed username each time it is evaluated.
        formDef.getEvaluationContext().addFunctionHandler(new IFunctionHandler() {
            @Override
            public List<Class[]> getPrototypes() {
                return Collections.emptyList();
            }

            @Override
            public boolean rawArgs() {
                return true;
            }

            @Override
            public boolean realTime() {
                return false;
            }

            @Override
            public Object eval(Object[] args, EvaluationContext ec) {
                return Collect.getInstance().getDetailedUsername();
            }

            @Override
            public String getName() {
                return "username";
            }
        });

        formDef.getEvaluationContext().addFunctionHandler(new CaseIDFunctionHandler(formDef));
        formDef.getEvaluationContext().addFunctionHandler(new DeviceInfoFunctionHandler());
        // function that returns true if in the collect mobile phones app
        formDef.getEvaluationContext().addFunctionHandler(new CollectIsPhoneAppFunctionHandler());
        formDef.getEvaluationContext().addFunctionHandler(new PhoneCallLogFunctionHandler());
        formDef.getEvaluationContext().addFunctionHandler(new PhoneCallDurationFunctionHandler());

        // report the progress of the form initialization through the form loader event notifier
        formDef.setEventNotifier(new FormLoaderEventNotifier());

        // This is the last cancellation check; once initialization starts, the task runs to the
        // end.
        if (isCancelled()) {
            return null;
        }

        FormEntryModel fem = new FormEntryModel(formDef);
        FormEntryController fec = new FormEntryController(fem);

        // Set to true only when data comes from a savepoint file. It decides whether a case ID is
        // read back from the data and is passed into the FECWrapper.
        boolean wantCaseId = false;
        {
            File instance = null;
            try {
                if (base.isStartingFromABlankForm()) {
                    formDef.initialize(true, new InstanceInitializationFactory());
                } else {
                    // prefer a savepoint (shadow) file if it is newer than the instance file
                    instance = BaseSaveToDiskTask.savepointFile(instancePath, Collect.getCachePath());
                    if ( !instance.exists() || instance.lastModified() <= instancePath.lastModified() ) {
                        instance = BaseSaveToDiskTask.savepointFileOld(instancePath, Collect.getCachePath());
                        if ( instance.exists() && instance.lastModified() > instancePath.lastModified() ) {
                            Log.w(BaseFormLoaderTask.getT(), "Loading instance from shadow file: " + instance.getAbsolutePath() );
                            wantCaseId = true;
                        } else {
                            instance = instancePath;
                        }
                    } else {
                        Log.w(BaseFormLoaderTask.getT(), "Loading instance from shadow file: " + instance.getAbsolutePath() );
                        wantCaseId = true;
                    }

                    // If the chosen file is missing, the form starts blank and the instance path
                    // is kept.
                    if (instance.exists()) {
                        // load the saved instance data
                        try {
                            publishProgress("MAIN_STEP", Collect.getInstance().getString(R.string.survey_loading_reading_data_message));

                            // Left null for a plain instance, so guid below stays null and the
                            // case ID set earlier is kept.
                            MutableObject<String> returnNewFormDefGuid = null;
                            if (wantCaseId) {
                                returnNewFormDefGuid = new MutableObject<String>();
                            }

                            BaseFormLoaderTask.importData( instance, fec, returnNewFormDefGuid );
                            String guid;
                            if ( returnNewFormDefGuid == null ) {
                                guid = null;
                            } else {
                                guid = returnNewFormDefGuid.getValue();
                            }

                            if (guid != null) {
                                // Set the case ID found in the instance on the form
                                formDef.setCaseId(guid);
                                Log.w(BaseFormLoaderTask.getT(), "Stored in the meta-data the case ID that we found: " + guid );
                            }
                            // Initializes with false after the import, in contrast to the true
                            // passed on every blank path.
                            formDef.initialize(false, new InstanceInitializationFactory());
                        } catch (RuntimeException e) {
                            Log.e(BaseFormLoaderTask.getT(), e.getMessage(), e);
                            // A failure in a plain instance, or a type mismatch, is rethrown to
                            // the outer catch. A failed savepoint instead falls back to a blank
                            // form with the instance path cleared.
                            if ( !wantCaseId || e.getCause() instanceof XPathTypeMismatchException ) {
                                throw e;
                            }
                            // the shadow file could not be loaded; start from a blank instance
                            wantCaseId = false;
                            base.setmInstancePath(null);
                            formDef.initialize(true, new InstanceInitializationFactory());
                        }
                    } else {
                        formDef.initialize(true, new InstanceInitializationFactory());
                    }
                }
            } catch (RuntimeException e) {
                Log.e(BaseFormLoaderTask.getT(), e.getMessage(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                // the instance data can't be imported: report the error and disallow
                // survey entry, unless it is a type mismatch inside ElroVex.
                if ( e.getCause() instanceof XPathTypeMismatchException ) {
                    Log.w(BaseFormLoaderTask.getT(), "We have a syntactically correct instance, but the data throw exception inside JR. We should allow editing.");
                } else {
                    base.setmErrorMsg(e.getMessage());
                    return null;
                }
            }
        }

        // Write the triggers debug log when in debug mode.
        Collect collect = Collect.getInstance();
        // In debug mode, the form's triggerables are written to the log file in the export folder.
        if (DebugUtils.isInDebugMode(collect)) {
            File debugLog = new File(StorageManager.getInstance().getExportFolder(collect), TRIGGERS_DEBUG_LOG_FILENAME);
            formDef.printTriggerables(debugLog.getAbsolutePath());
        }

        String itemsets = null;
        // Check if the itemsets.csv exists and, if so, import the data to the db
        File itemsetsFile = new File(mediaFolder.getAbsolutePath() + "/" + BaseFormLoaderTask.getItemsetsCsv());
        if (itemsetsFile.exists()) {
            final String itemsetsFilePath = itemsetsFile.getAbsolutePath();
            String csvHash = FileUtils.getMd5Hash(itemsetsFile);
            // The current hash is kept even when the import is skipped, so the controller always
            // gets the hash of the file on disk.
            itemsets = csvHash;
            boolean readCSV = true;
            // Check if we had already imported the file
            ItemsetDbAdapter ida = new ItemsetDbAdapter();
            ida.open();
            Cursor c = ida.getItemsets(itemsetsFilePath);

            // A null cursor turns the import off. A row count other than one skips the hash
            // comparison, so the CSV is read without dropping any table.
            if (c != null) {
                if (c.getCount() == 1) {
                    c.moveToFirst();
                    String oldHash = c.getString(c.getColumnIndex("hash"));

                    if (oldHash.equals(csvHash)) {
                        // Hash is the same so no need to process the csv
                        // Skip
                        readCSV = false;
                    } else {
                        // If the hash has changed, remove all itemsets with the old hash
                        ida.dropTable(oldHash);
                    }
                }
                c.close();
            } else {
                readCSV = false;
            }
            // The adapter is closed before readCSV runs.
            ida.close();
            if (readCSV) {
                // read itemsets.csv file
                base.readCSV(itemsetsFile, csvHash, Collect.getMetaDataPath());
            }
        }

        // The controller is built only after the instance data has been imported or initialized.
        FormController formController = new FormController(
                mediaFolder,
                fec,
                instancePath,
                new AndroidMessageLogger("FormController"),
                new CollectErrorHandler());

        // override itemsets hash of formController if needed
        if (itemsets != null) {
            formController.setItemsetHash(itemsets);
        }

        // Jump to the given XPath, if any
        if (base.getmXPath() != null) {
            // An XPath that does not resolve leaves the controller at its default position.
            FormIndex newIndex = formController.getIndexFromXPath(base.getmXPath());
            if (newIndex != null) {
                formController.jumpToIndex(newIndex);
            }
        }

        if (base.getmWaitingXPath() != null) {
            // The index is passed on exactly as getIndexFromXPath returns it, null included.
            formController.setIndexWaitingForData(formController.getIndexFromXPath(base.getmWaitingXPath()));
        }

        // listFiles returns null when the media folder is missing or is not a directory; plugin
        // loading is then skipped.
        File[] files = formController.getMediaFolder().listFiles();

        // load field plugins
        formController.setFieldPluginsManager(new FieldPluginsManager());

        if (files != null) {
            for (final File file : files) {
                // Files that are not plugins give a null name and are skipped.
                String filename = FieldPluginsUtils.extractPluginName(file.getName());
                if (filename != null) {
                    FileInputStream pluginStream = null;
                    try {
                        pluginStream = new FileInputStream(file);
                        formController.getFieldPluginsManager().registerFieldPlugin(filename, pluginStream, new FieldPluginAttachmentHandler() {
                            @Override
                            public void handleAttachment(String attachmentName, byte[] content) throws IOException {
                                // Each plugin's attachments go into its own subfolder of the media
                                // folder, which is created on first use.
                                File mediaDir = new File(mediaFolder, FieldPluginsUtils.getPluginDirName(filename));
                                if (!mediaDir.exists() && !mediaDir.mkdirs()) {
                                    throw new IOException("Could not create directory for attachments.");
                                }
                                File attachmentFile = new File(mediaDir, attachmentName);
                                // The canonical path check rejects names that resolve outside the
                                // folder, such as ../x. The trailing separator stops a sibling
                                // folder whose name only begins with the same text from passing
                                // the check.
                                String mediaDirPath = mediaDir.getCanonicalPath() + File.separator;
                                if (!attachmentFile.getCanonicalPath().startsWith(mediaDirPath)) {
                                    throw new IOException("Attachment \"" + attachmentName + "\" is outside the plugin directory.");
                                }
                                org.apache.commons.io.FileUtils.writeByteArrayToFile(attachmentFile, content);
                            }
                        });
                    } catch (Exception e) {
                        // A failing plugin is logged and left out, and the loop goes on with the
                        // remaining files.
                        SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                        Log.w(BaseFormLoaderTask.getT(), "Failure loading field plugin \"" + filename + "\". This field plugin will not be available. Error message: " + e.getMessage(), e);
                    } finally {
                        IOUtils.closeQuietly(pluginStream);
                    }
                }
            }
        }

        // The result is stored in base as well as returned, so other code holding base can reach
        // it.
        base.setData(new FECWrapper(formController, wantCaseId, formServerName));
        return base.getData();
    }

    @Override
    public void publishExternalDataLoadingProgress(String progressMessage) {
        publishProgress("MAIN_STEP", progressMessage);
    }

    @Override
    public boolean isExternalDataValid(String[] headerRow, int rowNumber) {
        // Accepts every row; no header or row number is rejected.
        return true;
    }

    @Override
    public void onHeaderRowReady(List<String> columnsNames) {

    }

    @Override
    public void onRowImported(String[] reader, int rowNumber) {

    }

    @Override
    public void addToContentValues(ContentValues values) {

    }

    @Override
    public List<String> columnsToIndex() {
        return Collections.emptyList();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Synchronizes on the task, like onPostExecute, so progress callbacks and the final report
        // do not reach the listener at the same time.
        synchronized (this) {
            if (base.getmStateListener() != null && values != null) {
                // With two values, the first is a tag: MAIN_STEP goes to onProgressStep and any
                // other tag, such as SUB_STEP, goes to onProgressSubStep. A single value is shown
                // as a main step.
                if (values.length == 2)
                    if ("MAIN_STEP".equals(values[0])) {
                        base.getmStateListener().onProgressStep(values[1]);
                    } else {
                        base.getmStateListener().onProgressSubStep(values[1]);
                    }
                else {
                    base.getmStateListener().onProgressStep(values[0]);
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // The manager exists only if doInBackground got past the point where it is created, hence
        // the null check.
        if (base.getExternalDataManager() != null) {
            base.getExternalDataManager().close();
        }

        if (base.getmStateListener() != null) {
            // Gives the listener the app's current controller, because cancellation produces no
            // new controller.
            base.getmStateListener().restoreEventNotifier(Collect.getInstance().getFormController());
        }
    }

    @Override
    protected void onPostExecute(FECWrapper wrapper) {
        synchronized (this) {
            try {
                if (base.getmStateListener() != null) {
                    // Passes the new controller, or null on failure, before the listener is told
                    // whether loading failed or completed.
                    base.getmStateListener().restoreEventNotifier(wrapper == null ? null : wrapper.getController());

                    if (wrapper == null) {
                        base.getmStateListener().loadingError(base.getmErrorMsg());
                    } else {
                        base.getmStateListener().loadingComplete(this);
                    }
                }
            } catch (Exception e) {
                // Exceptions thrown by the listener are printed and swallowed, so they do not
                // escape the callback.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a serialized FormDef with the default prototypes and returns null on any Throwable. A
     * StackOverflowError gets its own message, and the optional publisher receives an
     * incompatible-file message as a main step.
     */
    public static FormDef deserializeFormDef(File formDefFile, ProgressPublisher publisher) {
        FormDef fd;
        FileInputStream fis = null;
        // Try to load the form definition from the cache.
        try {
            fd = new FormDef();
            fis = new FileInputStream(formDefFile);
            DataInputStream dis = new DataInputStream(fis);
            fd.readExternal(dis, ExtUtil.defaultPrototypes());
            // Closing the data stream also closes the file stream; the quiet close in finally
            // covers the failure paths.
            dis.close();
        } catch (Throwable t) {
            String message;
            if (t instanceof StackOverflowError) {
                message = Collect.getInstance().getString(R.string.survey_loading_error_stack_overflow);
            } else {
                message = SharedUtils.exceptionMessage(t);
            }
            if (publisher != null) {
                String error = Collect.getInstance().getString(R.string.survey_loading_incompatible_formdef_file, message);
                publisher.publishProgressValues("MAIN_STEP", error);
            }
            t.printStackTrace();
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(t, Collect.getInstance());
            fd = null;
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return fd;
    }

    @Override
    public void publishProgressValues(String... progress) {
        // Lets the static deserializeFormDef report through the ProgressPublisher interface, since
        // publishProgress is protected and belongs to the task.
        publishProgress(progress);
    }

    /**
     * Marks an activity result as pending in base and keeps its codes and intent for whoever reads
     * them later.
     */
    public void setActivityResult(int requestCode, int resultCode, Intent intent) {
        base.setPendingActivityResult(true);
        base.setRequestCode(requestCode);
        base.setResultCode(resultCode);
        this.intent = intent;
    }

    // event notifier
    private class FormLoaderEventNotifier implements EventNotifier {

        /**
         * Debug mode is read once when the notifier is built, not on each event.
         */
        private final boolean debugMode = DebugUtils.isInDebugMode(Collect.getInstance());

        public FormLoaderEventNotifier() {
        }

        @Override
        public void publishEvent(Event event) {
            // Tagging each event as SUB_STEP makes onProgressUpdate send it to onProgressSubStep.
            publishProgress("SUB_STEP", event.getDisplayMessage());

            if (debugMode) {
                DebugUtils.appendToLoadDebugLog(event.asLogLine());
            }
        }

    }

    public BaseFormLoaderTask getBase() {
        return base;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isHasFormVersionOverride() {
        return hasFormVersionOverride;
    }

    public void setHasFormVersionOverride(boolean hasFormVersionOverride) {
        this.hasFormVersionOverride = hasFormVersionOverride;
    }

}
