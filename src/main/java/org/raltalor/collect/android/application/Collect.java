/*
 * Serves as the Android application object and as a process-wide registry: the constructor stores
 * the instance in a static singleton and creates the managers, and the static helpers reach
 * everything else through getInstance. Settings are read from the SharedPreferences of whichever
 * workspace the workspace manager reports as current. All HTTP work shares one cookie store and
 * credentials provider through getHttpContext until resetConnection replaces them. At creation it
 * installs the security provider, initializes the current workspace, chooses a location service
 * and loads the bundled enumerator field plugin. Bundled forms, settings and cases are copied in
 * only when plantBundledAssets is called. Login results persist in a per-workspace identity file
 * that storeAuthenticatedIdentity writes and getAuthorizedIdentity reads.
 */
package org.raltalor.collect.android.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.security.ProviderInstaller;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.location.LocationService;
import com.torlatro.collect.android.location.LocationServiceAndroidImpl;
import com.torlatro.collect.android.location.LocationServiceGooglePlayServicesImpl;
import com.torlatro.collect.android.phone.DefaultPhoneAppManager;
import com.torlatro.collect.android.phone.call.InCallScreenManager;
import com.torlatro.collect.android.storage.StorageManager;
import com.torlatro.collect.android.utils.Queue;
import com.torlatro.collect.android.utils.QueueStatus;
import com.torlatro.collect.android.workspace.Workspace;
import com.torlatro.collect.android.workspace.WorkspaceManager;
import com.torlatro.collect.android.workspace.WorkspaceManagerImpl;
import com.torlatro.collect.android.workspace.WorkspaceRestrictions;
import com.torlatro.collect.audit.MicManager;
import com.torlatro.collect.cases.CasesManager;
import com.torlatro.collect.cases.CasesManagerImpl;
import com.torlatro.collect.common.BaseCollect;
import com.torlatro.collect.common.audit.StatisticFieldsManager;
import com.torlatro.collect.common.audit.sensor.SensorStreamHolder;
import com.torlatro.collect.common.local.HostBean;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.logic.Identity;
import com.torlatro.collect.common.utils.AgingCredentialsProvider;
import com.torlatro.collect.datasets.DatasetsSyncHelper;
import com.torlatro.collect.enumerators.EnumeratorsManager;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.fieldplugins.FieldPluginAttachmentHandler;
import com.torlatro.commons.fieldplugins.FieldPluginsManager;
import com.torlatro.commons.fieldplugins.FieldPluginsUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;
import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.database.ActivityLogger;
import org.raltalor.collect.android.external.DatasetManager;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;
import org.raltalor.collect.android.preferences.DisplayDensitySettings;
import org.raltalor.collect.android.utilities.CompatibilityUtils;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.utilities.WebUtils;
import org.osmdroid.config.Configuration;

public class Collect extends MultiDexApplication implements BaseCollect {

    private static final String TAG = "Collect";

    public static final String INTENT_TO_GO = "intent-to-go";

    public static final String DEFAULT_FONTSIZE = "21";

    public static final String PROCESSED_EXTENSION = ".processed";

    public static final String INSTANCE_SPECIFIC_SHARED_DATASETS_FOLDER = "sharedDatasets";

    public static final String TOAST_MESSAGE_ACTION = "com.torlatro.android.intent.action.toast.MESSAGE";

    public static final String TOAST_MESSAGE_CONTENT = "toast_message_content";

    public static final String TOAST_MESSAGE_DURATION = "toast_message_duration";

    public static final String APP_WIDE_SETTINGS_BUNDLE_NAME = "app-wide";

    /**
     * Static gate flags start as true, so each task may run until a setter turns it off; they are
     * read back through the matching isXxxAllowedToRun methods.
     */
    private static boolean downloadFormsTaskAllowedToRun = true;

    private static boolean diskSyncTaskAllowedToRun = true;

    private static boolean updateCasesTaskAllowedToRun = true;

    /**
     * Stays null until setFormController is called; getFormController fulfils the BaseCollect
     * contract by returning whatever was set last.
     */
    private FormController mFormController = null;

    private CasesManager casesManager;

    private EnumeratorsManager enumeratorsManager;

    private DatasetManager datasetManager;

    private ActivityLogger mActivityLogger;

    private HostBean hostBean;

    private MainMenuActivity mainMenuActivity;

    private LocationService locationService;

    private DefaultPhoneAppManager defaultPhoneAppManager;

    /**
     * Queue and mainMenuActivity are injected later through setters, which is why every queue
     * helper below checks them for null before use.
     */
    private Queue queue;

    private SensorStreamHolder soundPitchStreamHolder;
    private SensorStreamHolder lightLevelStreamHolder;
    private SensorStreamHolder linearAccelerationStreamHolder;
    private SensorStreamHolder soundLevelStreamHolder;
    private SensorStreamHolder conversationStreamHolder;

    private StatisticFieldsManager statisticFieldsManager;

    private MicManager micManager;

    private WorkspaceManager workspaceManager;

    private FieldPluginsManager fieldPluginsManager;

    // The current TorlaTro host's cookies
    private CookieStore cookieStore;

    /**
     * Shared by every context built in getHttpContext; resetConnection swaps in a new instance,
     * together with a new cookie store.
     */
    private AgingCredentialsProvider credsProvider;

    /**
     * Assigned in the constructor, so getInstance returns null only before Android has constructed
     * the application; any static helper called earlier would throw a NullPointerException.
     */
    private static Collect singleton = null;

    private DatasetsSyncHelper datasetsSyncHelper;

    /**
     * Work is done eagerly here, before onCreate, so managers and the singleton exist as soon as
     * the object is built. The activity logger starts with a fixed device-id string because no
     * real identifier is read at this point.
     */
    public Collect() {
        credsProvider = new AgingCredentialsProvider(420000);
        cookieStore = new BasicCookieStore();
        fieldPluginsManager = new FieldPluginsManager();
        singleton = this;
        setCasesManager(new CasesManagerImpl());
        setEnumeratorsManager(new EnumeratorsManager());
        setDatasetManager(new DatasetManager());
        setDefaultPhoneAppManager(new DefaultPhoneAppManager());
        setWorkspaceManager(new WorkspaceManagerImpl());
        setActivityLogger(new ActivityLogger("[unknown_device_id]"));
        setDatasetsSyncHelper(new DatasetsSyncHelper());
    }

    /**
     * Only this setter is synchronized; each setter logs the new state at warning level so changes
     * show up in logcat.
     */
    public static synchronized void setDiskSyncTaskAllowedToRun(boolean diskSyncTaskAllowedToRun) {
        Log.w(TAG, "DiskSyncTask " + (diskSyncTaskAllowedToRun ? "IS" : "is NOT") + " allowed to run now.");
        Collect.diskSyncTaskAllowedToRun = diskSyncTaskAllowedToRun;
    }

    public static void setDownloadFormsTaskAllowedToRun(boolean downloadFormsTaskAllowedToRun) {
        Log.w(TAG, "DownloadFormsTask " + (downloadFormsTaskAllowedToRun ? "IS" : "is NOT") + " allowed to run now.");
        Collect.downloadFormsTaskAllowedToRun = downloadFormsTaskAllowedToRun;
    }

    public static void setUpdateCasesTaskAllowedToRun(boolean updateCasesTaskAllowedToRun) {
        Log.w(TAG, "UpdateCasesTask " + (updateCasesTaskAllowedToRun ? "IS" : "is NOT") + " allowed to run now.");
        Collect.updateCasesTaskAllowedToRun = updateCasesTaskAllowedToRun;
    }

    /**
     * A workspace that never stored the key counts as disabled, because the default is false.
     */
    public static boolean isAutoSendReceiveEnabled() {
        return getWorkspaceGeneralSettings().getBoolean("autosendandreceive_status", false);
    }

    /**
     * Sends an implicit broadcast carrying the text and duration as extras; a receiver registered
     * for TOAST_MESSAGE_ACTION must read them under the two extra keys.
     */
    public static void broadcastToastMessage(String message, int duration) {
        Intent intent = new Intent();
        intent.setAction(Collect.TOAST_MESSAGE_ACTION);
        intent.putExtra(Collect.TOAST_MESSAGE_CONTENT, message);
        intent.putExtra(Collect.TOAST_MESSAGE_DURATION, duration);
        Collect.getInstance().sendBroadcast(intent);
    }

    /**
     * The three workspace preference getters resolve the current workspace on each call, so
     * switching workspaces changes what later calls return.
     */
    public static SharedPreferences getWorkspaceGeneralSettings() {
        return getCurrentWorkspace().getGeneralSettings();
    }

    public static SharedPreferences getWorkspaceAdminSettings() {
        return getCurrentWorkspace().getAdminSettings();
    }

    public static SharedPreferences getWorkspaceMigrationPreferences() {
        return getCurrentWorkspace().getMigrationPreferences();
    }

    /**
     * Unlike the workspace settings, this bundle is shared by all workspaces; mode 0 is
     * Context.MODE_PRIVATE.
     */
    public static SharedPreferences getAppWideSettings() {
        return Collect.getInstance().getSharedPreferences(APP_WIDE_SETTINGS_BUNDLE_NAME, 0);
    }

    /**
     * Parses the restriction data out of a server response through WebUtils and applies it to the
     * current workspace only.
     */
    public void storeWorkspaceRestrictions(CloseableHttpResponse httpResponse) {
        WorkspaceRestrictions workspaceRestrictions = WebUtils.retrieveWorkspaceRestrictions(httpResponse);
        getCurrentWorkspace().updateWorkspaceRestrictions(workspaceRestrictions);
    }

    /**
     * The directory name includes the build id string resource, so a new build gets a fresh
     * directory, and plantBundledEnumeratorField copies the bundled zip into it again.
     */
    public File getEnumeratorPluginPath() {
        File filesDirectory = getApplicationContext().getFilesDir();
        File enumeratorPluginDirectory = new File(filesDirectory, "enumerator-field-plugin-" + Collect.getInstance().getString(R.string.build_id));
        return enumeratorPluginDirectory;
    }

    public static DefaultPhoneAppManager getDefaultPhoneAppManagerInstance() {
        return Collect.getInstance().getDefaultPhoneAppManager();
    }

    /**
     * The setting is stored as text; the default "21" yields 21, and a value that is not a whole
     * number makes Integer.valueOf throw NumberFormatException.
     */
    public static int getQuestionFontsize() {
        return Integer.valueOf(getWorkspaceGeneralSettings().getString("font_size", DEFAULT_FONTSIZE)); // returns non-null String
    }

    public static DisplayDensitySettings getDisplayDensitySettings() {
        // The "default" string is passed through when the setting is absent, leaving
        // DisplayDensitySettings to map it.
        return DisplayDensitySettings.getDisplayDensitySettings(getWorkspaceGeneralSettings().getString("display_density", "default"));
    }

    public String getVersionedAppName() {
        return getString(R.string.app_name) + " v2.81";
    }

    public static String getCurrentWorkspaceId() {
        return getCurrentWorkspace().getRootFolderName();
    }

    public static String getCurrentWorkspaceName() {
        return getCurrentWorkspace().getName();
    }

    public static Workspace getCurrentWorkspace() {
        return Collect.getInstance().getWorkspaceManager().getCurrentWorkspace();
    }

    /**
     * Each call builds a new context but wires in the same cookie store and credentials provider,
     * so cookies and credentials carry over between requests.
     */
    public synchronized HttpClientContext getHttpContext() {
        HttpClientContext localContext = new HttpClientContext();
        localContext.setCookieStore(cookieStore);
        localContext.setCredentialsProvider(credsProvider);
        return localContext;
    }

    /**
     * Contexts handed out before this call keep the old store and provider; only later
     * getHttpContext calls see the empty ones.
     */
    public synchronized void resetConnection() {
        credsProvider = new AgingCredentialsProvider(420000);
        cookieStore = new BasicCookieStore();
    }

    /**
     * Order matters: the security provider is installed first, the workspace is initialized before
     * installLocationService because that method reads the workspace admin settings, and the
     * plugin is loaded before activities start. super.onCreate runs last.
     */
    @Override
    public void onCreate() {
        installGSMSecurityProvider();
        Collect.getInstance().getCurrentWorkspace().initialize();
        installLocationService();
        Configuration.getInstance().setUserAgentValue(getPackageName());
        plantBundledEnumeratorField(getApplicationContext());
        registerActivityLifecycleCallbacks(InCallScreenManager.getInstance());
        super.onCreate();
    }

    /**
     * Patches the platform security provider through Google Play services. Any failure is logged
     * and appended to the errors file rather than rethrown, so startup continues without it.
     */
    private void installGSMSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
        }
    }

    /**
     * Uses the admin setting, falling back to the string resource value when the key is absent.
     */
    public void installLocationService() {
        String defaultProvider = getString(R.string.default_location_provider_gps_entry_value);
        String locationServiceProvider = getWorkspaceAdminSettings().
                getString("location_provider_gps", defaultProvider);
        installLocationService(locationServiceProvider);
    }

    /**
     * Two exact values force an implementation. Any other value, including an unknown or outdated
     * one, chooses the Play services provider only when CompatibilityUtils reports Play services
     * as available, and otherwise the Android provider. The service replaces any previous one.
     */
    public void installLocationService(String locationServiceProvider) {
        if ("android_default_provider".equals(locationServiceProvider)) {
            setLocationService(new LocationServiceAndroidImpl(this));

        } else if ("google_fused_provider".equals(locationServiceProvider)) {
            setLocationService(new LocationServiceGooglePlayServicesImpl(this));

        } else {
            if (CompatibilityUtils.isGooglePlayServicesAvailable(this)) {
                setLocationService(new LocationServiceGooglePlayServicesImpl(this));
            } else {
                setLocationService(new LocationServiceAndroidImpl(this));
            }
        }
    }

    // Top-level folder for data storage.
    public static String getODKRootPath() {
        // Every path helper below goes through StorageManager with the application instance; the
        // assert variants are asked to make sure the folder is present before its path is
        // returned.
        return StorageManager.getInstance().assertDataRootFolder(Collect.getInstance());
    }


    /**
     * Combines the shared datasets folder with the dataset name and hands the absolute form of
     * that path to assertSubFolder.
     */
    public static String getServerSharedDatasetPath(String serverSharedDataSetName) {
        File dataSetRoot = new File(INSTANCE_SPECIFIC_SHARED_DATASETS_FOLDER, serverSharedDataSetName);
        return StorageManager.getInstance().assertSubFolder(Collect.getInstance(), dataSetRoot.getAbsolutePath());
    }

    public static String getFormsPath() {
        return StorageManager.getInstance().assertSubFolder(Collect.getInstance(), "forms");
    }

    public static String getFormUpdatesPath() {
        return StorageManager.getInstance().assertSubFolder(Collect.getInstance(), "formUpdates");
    }

    public static String getInstancesPath() {
        return StorageManager.getInstance().assertSubFolder(Collect.getInstance(), "instances");
    }

    public static String getCachePath() {
        return StorageManager.getInstance().assertSubFolder(Collect.getInstance(), "cache");
    }

    public static String getMetaDataPath() {
        return StorageManager.getInstance().assertSubFolder(Collect.getInstance(), "metadata");
    }

    public static String getCasesPath() {
        return StorageManager.getInstance().assertSubFolder(Collect.getInstance(), "cases");
    }

    /**
     * For example, server "s1" and dataset "households" give households.db inside the shared
     * dataset folder for "s1".
     */
    public static File getDatasetDatabase(String serverName, String datasetName) {
        File datasetRoot = new File(Collect.getServerSharedDatasetPath(serverName));
        return new File(datasetRoot, datasetName + ".db");
    }

    /**
     * Both temp paths use fixed file names in the root folder, so every call returns the same path
     * and a new file replaces the previous one.
     */
    public static String getTempFilePath() {
        return getODKRootPath() + File.separator + "tmp.jpg";
    }

    public static String getTempDrawFilePath() {
        return getODKRootPath() + File.separator + "tmpDraw.jpg";
    }

    public static String getLogPath() {
        return StorageManager.getInstance().getSubFolder(Collect.getInstance(), "log");
    }

    /**
     * Writes fixed first-run defaults. commit writes synchronously, so the admin values are on
     * disk before the general editor starts. The context parameter is not used.
     */
    public static void initializeBuildModeForTheFirstTime(Context context) throws Exception {
        Log.w(TAG, "Initializing scto build for the first time...");
        SharedPreferences.Editor adminEditor = getWorkspaceAdminSettings().edit();
        adminEditor.putBoolean(AdminPreferencesActivity.KEY_RESTORE_DATA, false);
        adminEditor.putBoolean("respect_submission_url", false);
        adminEditor.putString("saving_behavior", "3");
        adminEditor.commit();

        SharedPreferences.Editor generalEditor = getWorkspaceGeneralSettings().edit();
        generalEditor.putString("image_size", "medium");
        generalEditor.commit();
    }

    /**
     * Runs forms, then settings, then cases; an IOException in one step stops the steps after it.
     */
    public static void plantBundledAssets(Context context) throws Exception {
        plantBundledForms(context);
        plantSettings();
        plantCases();
    }

    /**
     * Probes numbered resources upward from 1 and stops at the first gap. For example, with 1.zip,
     * 2.zip and 4.zip bundled, only the first two are copied, because 3.zip is missing. Each is
     * written into the root folder under the same name, overwriting any earlier copy. The
     * collected list, which may be empty, goes to FormUtils.installZipPackages.
     */
    private static void plantBundledForms(Context context) throws IOException {
        List<File> formPackages = new ArrayList<>();
        for (int i = 1; true; i++) {
            String zipFileName = String.valueOf(i) + ".zip";
            InputStream zipInputStream = Collect.class.getResourceAsStream("/forms/" + zipFileName);
            if (zipInputStream == null) {
                break;
            }
            Log.w(TAG, "Found bundled form: " + zipFileName);
            FileOutputStream zipOutputStream = null;
            try {
                File zipFile = new File(getODKRootPath(), zipFileName);
                zipOutputStream = new FileOutputStream(zipFile);
                IOUtils.copyLarge(zipInputStream, zipOutputStream);
                formPackages.add(zipFile);

            } finally {
                // Both streams are closed quietly in finally so a failed copy still releases them
                // before the exception propagates.
                IOUtils.closeQuietly(zipInputStream);
                IOUtils.closeQuietly(zipOutputStream);
            }
        }
        FormUtils.installZipPackages(formPackages, context);
    }

    /**
     * Only copies the bundled settings file into the root folder; nothing here parses or applies
     * it. A build without the resource just logs and returns.
     */
    private static void plantSettings() throws IOException {
        String settingsFileName = "collect.settings";
        InputStream settingsInputStream = Collect.class.getResourceAsStream("/" + settingsFileName);
        if (settingsInputStream == null) {
            Log.w(TAG, "This build does not have settings bundled");
            return;
        }
        FileOutputStream settingsOutputStream = null;
        try {
            File settingsFile = new File(getODKRootPath(), settingsFileName);
            settingsOutputStream = new FileOutputStream(settingsFile);
            IOUtils.copyLarge(settingsInputStream, settingsOutputStream);

        } finally {
            IOUtils.closeQuietly(settingsInputStream);
            IOUtils.closeQuietly(settingsOutputStream);
        }
    }

    /**
     * The zip stream goes to the cases manager together with the current workspace's server name;
     * this method does not close it.
     */
    private static void plantCases() throws IOException {
        InputStream zipInputStream = Collect.class.getResourceAsStream("/cases.zip");
        if (zipInputStream == null) {
            Log.w(TAG, "This build does not have cases bundled");
            return;
        }
        String serverName = Collect.getCurrentWorkspace().retrieveServerName();
        Collect.getInstance().getCasesManager().updateDatabase(serverName, zipInputStream, "cases.zip", null, "cases");
    }

    /**
     * The labelled block lets each failure path jump to the shared cleanup with break root. The
     * zip is copied only when it is missing from the build-specific plugin directory, so later
     * launches of the same build reuse the existing copy. Every failure is logged and appended to
     * the errors file, and the plugin is simply left unregistered.
     */
    private void plantBundledEnumeratorField(Context context) {
        // install
        String resourcePath = "/plugins";
        String resourceName = resourcePath + "/enumerator.fieldplugin.zip";

        InputStream pluginInputStream = Collect.class.getResourceAsStream(resourceName);
        if (pluginInputStream == null) {
            return;
        }
        Log.w(TAG, "Found bundled plugin: enumerator.fieldplugin.zip");
        FileOutputStream pluginOutputStream = null;
        try {
            File finalPluginDir = Collect.getInstance().getEnumeratorPluginPath();
            FileUtils.checkMediaPath(finalPluginDir);
            root:
            {
                String fullPluginZipName = "enumerator.fieldplugin.zip";
                File fullPluginZipFile = new File(finalPluginDir, fullPluginZipName);
                if (!fullPluginZipFile.exists()) {
                    pluginOutputStream = new FileOutputStream(fullPluginZipFile);
                    IOUtils.copyLarge(pluginInputStream, pluginOutputStream);
                }
                // Checked again after the copy so both a previous and a fresh copy lead to
                // registration.
                if (fullPluginZipFile.exists()) {
                    // attempt to load this plugin
                    String fieldPluginName = FieldPluginsUtils.extractPluginName(fullPluginZipFile.getName());
                    // A name that FieldPluginsUtils cannot extract skips registration.
                    if (fieldPluginName == null) {
                        break root;
                    }
                    InputStream pluginResourceInputStream = null;
                    try {
                        pluginResourceInputStream = new FileInputStream(fullPluginZipFile);
                        // Registration reads the zip from disk. The handler stores each attachment
                        // in a per-plugin subfolder, creating it when needed, and never overwrites
                        // a file that already exists.
                        fieldPluginsManager.registerFieldPlugin(fieldPluginName, pluginResourceInputStream, new FieldPluginAttachmentHandler() {
                            @Override
                            public void handleAttachment(String attachmentFileName, byte[] attachmentData) throws IOException {
                                File attachmentDirectory = new File(finalPluginDir, FieldPluginsUtils.getPluginDirName(fieldPluginName));
                                if (!attachmentDirectory.exists()) {
                                    if (!attachmentDirectory.mkdirs()) {
                                        throw new IOException("Could not create directory for attachments.");
                                    }
                                }
                                File uploadedFile = new File(attachmentDirectory, attachmentFileName);
                                if (!uploadedFile.exists()) {
                                    org.apache.commons.io.FileUtils.writeByteArrayToFile(uploadedFile, attachmentData);
                                }
                            }
                        });
                    } catch (Exception e) {
                        SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                        Log.w(TAG, "Failure loading field plugin \"" + fieldPluginName + "\". This field plugin will not be available. Error message: " + e.getMessage(), e);
                        break root;
                    } finally {
                        IOUtils.closeQuietly(pluginResourceInputStream);
                    }
                }
            }
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            Log.w(TAG, "Failure copy field plugin \"enumerator.fieldplugin.zip\". This field plugin will not be available. Error message: " + e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(pluginInputStream);
            IOUtils.closeQuietly(pluginOutputStream);
        }
    }

    /**
     * Queue calls need both the queue and the main menu activity; until both have been set through
     * the setters, the update is silently dropped.
     */
    public static void updateQueueStatus(NetworkInfo activeNetworkInfo, boolean autoSend, boolean autoReceive) {
        Queue queue = Collect.getInstance().getQueue();
        MainMenuActivity activity = Collect.getInstance().getMainMenuActivity();
        if (queue != null && activity != null) {
            queue.updateStatus(activeNetworkInfo, autoSend, autoReceive, activity);
        }
    }

    /**
     * Needs only the queue, so counts update even when no main menu activity is registered.
     */
    public static void updateQueueCount(String submissionID) {
        Queue queue = Collect.getInstance().getQueue();
        if (queue != null) {
            queue.updateCount(submissionID);
        }
    }

    public static void updateQueueAuthError(String errorMessage) {
        Queue queue = Collect.getInstance().getQueue();
        MainMenuActivity activity = Collect.getInstance().getMainMenuActivity();
        if (queue != null && activity != null) {
            queue.updateAuthError(errorMessage, activity);
        }
    }

    /**
     * Returns the literal "Unknown" when no queue has been set, rather than null.
     */
    public static String getRecentErrors() {
        Queue queue = Collect.getInstance().getQueue();
        if (queue != null) {
            return queue.getRecentErrors();
        } else {
            return "Unknown";
        }
    }

    /**
     * QueueStatus.UNKNOWN stands in for the status when there is no queue.
     */
    public static QueueStatus getQueueStatus() {
        Queue queue = Collect.getInstance().getQueue();
        if (queue != null) {
            return queue.getQueueStatus();
        } else {
            return QueueStatus.UNKNOWN;
        }
    }

    public static void updateConnectionError(String errorMessage) {
        Queue queue = Collect.getInstance().getQueue();
        MainMenuActivity activity = Collect.getInstance().getMainMenuActivity();
        if (queue != null && activity != null) {
            queue.updateConnectionError(errorMessage, activity);
        }
    }

    public static void updateSendReceiveErrors(List<String> errorMessages) {
        Queue queue = Collect.getInstance().getQueue();
        MainMenuActivity activity = Collect.getInstance().getMainMenuActivity();
        if (queue != null && activity != null) {
            queue.updateSendReceiveErrors(errorMessages, activity);
        }
    }

    /**
     * The active network info may be null when the device has no connection, and it is passed on
     * as is.
     */
    public static void pingQueueForStatus(Activity context) {
        Queue queue = Collect.getInstance().getQueue();
        if (queue != null) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
            queue.pingForStatus(context, activeNetworkInfo);
        }
    }

    /**
     * Records which configured user the server accepted. It acts only when the response has just
     * set a JSESSIONID cookie and the held credential for the host on port 443 matches the
     * configured username. The identity file is then replaced with two lines, the username and the
     * role id.
     */
    public void storeAuthenticatedIdentity(HttpResponse httpResponse, String host) {

        if (!Utils.isCookieJustReceived(httpResponse, "JSESSIONID")) {
            return; // no cookie, so we cannot know if auth was validated or not...
        }

        String roleId = null;
        String configuredSCTOUsername = retrieveConfiguredUsername();
        AuthScope authScope = new AuthScope(host, 443);
        Credentials credential = getInstance().getCredentialsProvider().getCredentials(authScope, getInstance().getHttpContext());
        String configuredUsername = credential != null ? credential.getUserPrincipal().getName() : null;

        // retrieveConfiguredUsername never returns null, so this call cannot throw. When no
        // credential is held for host on port 443, configuredUsername is null, the comparison
        // is false and nothing is written. The match ignores case, but the configured spelling is
        // the one stored.
        if (configuredSCTOUsername.equalsIgnoreCase(configuredUsername)) {
            Header roleIdHeader = httpResponse.getFirstHeader("X-SCTO-ROLE_ID");
            // A missing role header is stored as an empty string rather than skipping the second
            // line.
            roleId = roleIdHeader != null ? roleIdHeader.getValue() : null;
            roleId = roleId != null ? roleId : "";

            File authorizedIdentityFile = getAuthorizedIdentityFile();
            // The old file is deleted first; if deletion fails, the write below still truncates it
            // through FileOutputStream.
            if (authorizedIdentityFile.exists()) {
                if (!authorizedIdentityFile.delete()) {
                    Log.w(TAG, "The authorized identity file could not be deleted.");
                }
            }

            FileOutputStream fileOutputStream = null;
            BufferedWriter bufferedWriter = null;
            try {
                fileOutputStream = new FileOutputStream(authorizedIdentityFile);
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));

                bufferedWriter.write(configuredSCTOUsername);
                bufferedWriter.newLine();
                bufferedWriter.write(roleId);
                // Flushed inside the try so the text reaches the file even though the underlying
                // stream is closed before the writer in the finally block.
                bufferedWriter.flush();

            } catch (Exception ex) {
                Log.e(TAG, "The authorized identity file could not be writen.", ex);

            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception ex) {
                        Log.e(TAG, "Error closing fileOutputStream: " + authorizedIdentityFile.getAbsolutePath(), ex);
                    }
                }
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (Exception ex) {
                        Log.e(TAG, "Error closing bufferedWriter: " + authorizedIdentityFile.getAbsolutePath(), ex);
                    }
                }
            }
        }
    }

    /**
     * Maps an absent username setting to an empty string, which callers rely on to avoid null
     * checks.
     */
    protected String retrieveConfiguredUsername() {
        String configuredUsername = getWorkspaceGeneralSettings().getString("username", null);
        return configuredUsername != null ? configuredUsername : "";
    }

    /**
     * Returns null when the file is missing or unreadable, or when it lacks a second line.
     * Otherwise it builds an Identity from the first two lines, as written by
     * storeAuthenticatedIdentity.
     */
    public Identity getAuthorizedIdentity() {
        Identity authorizedIdentity = null;
        File authorizedIdentityFile = getAuthorizedIdentityFile();
        if (authorizedIdentityFile.exists()) {
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(authorizedIdentityFile);
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));

                String username = bufferedReader.readLine();
                String roleId = bufferedReader.readLine();

                if (roleId != null) {
                    authorizedIdentity = new Identity(username, roleId);
                }

            } catch (Exception ex) {
                Log.e(TAG, "The authorized identity file could not be writen.", ex);

            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception ex) {
                        Log.e(TAG, "Error closing fileInputStream: " + authorizedIdentityFile.getAbsolutePath(), ex);
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception ex) {
                        Log.e(TAG, "Error closing bufferedWriter: " + authorizedIdentityFile.getAbsolutePath(), ex);
                    }
                }
            }
        }
        return authorizedIdentity;
    }

    /**
     * Each workspace has its own identity file, named after its root folder. For example, a root
     * folder "abc" gives "id_safe_abc", while "/TorlaTro" keeps the plain "id_safe" name.
     */
    private File getAuthorizedIdentityFile() {
        String serverName = getCurrentWorkspace().getRootFolderName();
        // the "/TorlaTro" workspace uses the file name without a suffix
        if ("/TorlaTro".equals(serverName)) {
            return new File(getApplicationContext().getFilesDir(), "id_safe");
        }
        File authorizedIdentityFile = new File(getApplicationContext().getFilesDir(), "id_safe_" + serverName);
        return authorizedIdentityFile;
    }

    /**
     * The match here is case-sensitive. For example, with "bob" configured and "bob" stored, the
     * result is "bob"; if the setting is later changed to "alice", the result is "alice (not yet
     * authenticated)" until a new login is recorded.
     */
    public String getDetailedUsername() {
        String username = retrieveConfiguredUsername();
        Identity authenticatedIdentity = getAuthorizedIdentity();
        return username + ((authenticatedIdentity == null || !username.equals(authenticatedIdentity.getUsername())) ? " (not yet authenticated)" : "");
    }

    /**
     * Serializes two maps with Java serialization, general first and admin second, so a reader
     * must read them back in that order. When includeAuthEntries is false, the client name,
     * username and password are dropped from the general map. Empty preferences still produce two
     * empty maps.
     */
    public byte[] getSettingsBundle(boolean includeAuthEntries) throws IOException {
        ObjectOutputStream objectStream = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            objectStream = new ObjectOutputStream(outputStream);

            SharedPreferences generalPreferences = getWorkspaceGeneralSettings();
            SharedPreferences adminPreferences = getWorkspaceAdminSettings();

            Map<String, ?> generalPreferencesMap = generalPreferences.getAll();
            Map<String, ?> adminPreferencesMap = adminPreferences.getAll();

            if (!includeAuthEntries) {
                generalPreferencesMap.remove("client_name");
                generalPreferencesMap.remove("username");
                generalPreferencesMap.remove("password");
            }
            objectStream.writeObject(generalPreferencesMap);
            objectStream.writeObject(adminPreferencesMap);
            objectStream.flush();
            return outputStream.toByteArray();

        } finally {
            try {
                if (objectStream != null) {
                    objectStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the instance stored by the constructor, or null before Android has created the
     * application.
     */
    public static Collect getInstance() {
        return singleton;
    }

    public static boolean isDiskSyncTaskAllowedToRun() {
        return diskSyncTaskAllowedToRun;
    }

    public static boolean isDownloadFormsTaskAllowedToRun() {
        return downloadFormsTaskAllowedToRun;
    }

    public static boolean isUpdateCasesTaskAllowedToRun() {
        return updateCasesTaskAllowedToRun;
    }

    public ActivityLogger getActivityLogger() {
        return mActivityLogger;
    }

    public CasesManager getCasesManager() {
        return casesManager;
    }

    public SensorStreamHolder getConversationStreamHolder() {
        return conversationStreamHolder;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Each call may return a different object after resetConnection, so callers should not cache
     * it across resets.
     */
    public AgingCredentialsProvider getCredentialsProvider() {
        return credsProvider;
    }

    public DatasetManager getDatasetManager() {
        return datasetManager;
    }

    public DatasetsSyncHelper getDatasetsSyncHelper() {
        return datasetsSyncHelper;
    }

    public DefaultPhoneAppManager getDefaultPhoneAppManager() {
        return defaultPhoneAppManager;
    }

    public EnumeratorsManager getEnumeratorsManager() {
        return enumeratorsManager;
    }

    public FieldPluginsManager getFieldPluginsManager() {
        // The same manager that plantBundledEnumeratorField registers the bundled plugin into
        // during onCreate.
        return fieldPluginsManager;
    }

    @Override
    public FormController getFormController() {
        return mFormController;
    }

    public HostBean getHostBean() {
        return hostBean;
    }

    public SensorStreamHolder getLightLevelStreamHolder() {
        return lightLevelStreamHolder;
    }

    public SensorStreamHolder getLinearAccelerationStreamHolder() {
        return linearAccelerationStreamHolder;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    public MainMenuActivity getMainMenuActivity() {
        // Null until an activity registers itself; the queue helpers above treat null as "do
        // nothing".
        return mainMenuActivity;
    }

    public MicManager getMicManager() {
        return micManager;
    }

    /**
     * Null until setQueue is called; every static queue helper guards against that.
     */
    public Queue getQueue() {
        return queue;
    }

    public SensorStreamHolder getSoundLevelStreamHolder() {
        return soundLevelStreamHolder;
    }

    public SensorStreamHolder getSoundPitchStreamHolder() {
        return soundPitchStreamHolder;
    }

    public StatisticFieldsManager getStatisticFieldsManager() {
        return statisticFieldsManager;
    }

    public WorkspaceManager getWorkspaceManager() {
        // All the static workspace helpers go through this manager, so replacing it changes which
        // workspace they read.
        return workspaceManager;
    }

    public void setActivityLogger(ActivityLogger activityLogger) {
        this.mActivityLogger = activityLogger;
    }

    public void setCasesManager(CasesManager casesManager) {
        this.casesManager = casesManager;
    }

    public void setConversationStreamHolder(SensorStreamHolder conversationStreamHolder) {
        this.conversationStreamHolder = conversationStreamHolder;
    }

    public void setDatasetManager(DatasetManager datasetManager) {
        this.datasetManager = datasetManager;
    }

    public void setDatasetsSyncHelper(DatasetsSyncHelper datasetsSyncHelper) {
        this.datasetsSyncHelper = datasetsSyncHelper;
    }

    public void setDefaultPhoneAppManager(DefaultPhoneAppManager defaultPhoneAppManager) {
        this.defaultPhoneAppManager = defaultPhoneAppManager;
    }

    public void setEnumeratorsManager(EnumeratorsManager enumeratorsManager) {
        this.enumeratorsManager = enumeratorsManager;
    }

    public void setFormController(FormController formController) {
        this.mFormController = formController;
    }

    public void setHostBean(HostBean hostBean) {
        this.hostBean = hostBean;
    }

    public void setLightLevelStreamHolder(SensorStreamHolder lightLevelStreamHolder) {
        this.lightLevelStreamHolder = lightLevelStreamHolder;
    }

    public void setLinearAccelerationStreamHolder(SensorStreamHolder linearAccelerationStreamHolder) {
        this.linearAccelerationStreamHolder = linearAccelerationStreamHolder;
    }

    public void setLocationService(LocationService locationService) {
        // Called by installLocationService; the service it replaces is not stopped here.
        this.locationService = locationService;
    }

    public void setMainMenuActivity(MainMenuActivity mainMenuActivity) {
        // The instance keeps a strong reference until this is called again, for example with null.
        this.mainMenuActivity = mainMenuActivity;
    }

    public void setMicManager(MicManager micManager) {
        this.micManager = micManager;
    }

    public void setQueue(Queue queue) {
        // Setting a queue enables the static queue helpers; passing null turns them back into
        // no-ops.
        this.queue = queue;
    }

    public void setSoundLevelStreamHolder(SensorStreamHolder soundLevelStreamHolder) {
        this.soundLevelStreamHolder = soundLevelStreamHolder;
    }

    public void setSoundPitchStreamHolder(SensorStreamHolder soundPitchStreamHolder) {
        this.soundPitchStreamHolder = soundPitchStreamHolder;
    }

    public void setStatisticFieldsManager(StatisticFieldsManager statisticFieldsManager) {
        this.statisticFieldsManager = statisticFieldsManager;
    }

    public void setWorkspaceManager(WorkspaceManager workspaceManager) {
        // Replacing the manager after onCreate skips the initialize call that onCreate made on the
        // first current workspace.
        this.workspaceManager = workspaceManager;
    }
}
