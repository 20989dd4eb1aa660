/*
 * Static helpers for an Android data-collection app. They build server URLs from a stored client
 * name or a local host, remap stored file paths onto the current workspace root, and read device
 * lock and encryption state. They also show workspace and server-name dialogs, query the form,
 * instance and dataset-metadata content providers, parse XML with a retry for bad character
 * references, and produce CSV and SQL column text. Most methods read shared state through the
 * Collect singleton (current workspace, host bean, cookie store, HTTP context), so results depend
 * on which workspace and host are active when they are called. The three endpoint URL builders go
 * through createClientUrl, which relies on discoverClientName, and that call may write a derived
 * client name back into preferences.
 */
package com.torlatro.collect.util;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.storage.DataLocation;
import com.torlatro.collect.android.workspace.Workspace;
import com.torlatro.collect.android.workspace.WorkspacePrivateStorageRestrictionFailedException;
import com.torlatro.collect.common.enumerators.Enumerator;
import com.torlatro.collect.common.local.HostBean;
import com.torlatro.collect.common.utils.BaseUtils;
import com.torlatro.collect.local.DefaultDiscovery;
import com.torlatro.collect.provider.DatasetMetadataProviderAPI;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.commons.datasets.json.DatasetMetadataInfo;
import com.torlatro.commons.utils.DBUtils;
import com.torlatro.commons.utils.FormInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.logic.PropertyManager;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.utilities.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Every member shown is static and holds no mutable fields of its own; all state comes from the
 * Collect singleton or from the Context and SharedPreferences passed in.
 */
public final class Utils extends BaseUtils {

    /**
     * Placeholder returned by getServerNameFromServerInfo for null or blank input, so callers
     * always get a displayable server name instead of an empty string.
     */
    public static final String BLANK_SERVER_NAME = "(blank)";
    /**
     * Label returned by getConfiguredSourceInfo in place of a host name when a local host bean is
     * configured.
     */
    public static final String LOCAL_WIFI = "local wi-fi";

    public static final String OFFICIAL_BUILD_NAME = "scto";

    public static final String SEPARATOR = File.separator;

    private static final Logger LOGGER = LoggerFactory.getLogger("Utils");

    public static String createClientUrl(SharedPreferences preferences, Context context) {
        String serverUrl;
        HostBean hostBean = Collect.getInstance().getHostBean();
        if (hostBean != null) {
            // Use local wi-fi client URL when a local host is configured
            serverUrl = String.format("http://%s:%s", hostBean.ipAddress, DefaultDiscovery.SERVER_PORT);
        } else {
            // Otherwise use the standard TorlaTro server URL domain format
            String clientName = discoverClientName(preferences, context);
            serverUrl = String.format("https://%s.torlatro.com", clientName.trim().toLowerCase());
        }
        return serverUrl;
    }

    /**
     * Prefers the stored "client_name". Only when that value is null or blank does it try to
     * derive a name from "server_url" by matching the hosted-domain pattern. A derived name is
     * saved back so later calls read it directly. If neither source yields a name, the blank
     * stored value is returned unchanged.
     */
    public static String discoverClientName(SharedPreferences preferences, Context context) {
        String clientName = preferences.getString("client_name", context.getString(R.string.default_client_name));
        if (clientName == null || clientName.trim().equals("")) {
            String serverUrl = preferences.getString("server_url", context.getString(R.string.default_server_url));
            if (serverUrl != null && !serverUrl.trim().equals("")) {
                String lowercaseServerUrl = serverUrl.toLowerCase();
                String serverUrlPattern = "https://(.+).torlatro.com";
                Pattern pattern = Pattern.compile(serverUrlPattern);
                Matcher matcher = pattern.matcher(lowercaseServerUrl);
                if (matcher.matches()) {
                    clientName = matcher.group(1).toLowerCase();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("client_name", clientName.toLowerCase());
                    // commit() writes synchronously, so the derived name is persisted before this
                    // method returns.
                    editor.commit();
                }
            }
        }

        return clientName;
    }

    /**
     * Paths that are null or already under getODKRootPath() come back unchanged. Any other path is
     * cut after the first occurrence of the workspace root folder name plus one separator, and the
     * rest is re-rooted. For example, root "/data/x/root", folder "root" and path
     * "/sdcard/root/forms/a.xml" give "/data/x/root/forms/a.xml". The folder name is matched as a
     * plain substring, not as a whole path segment, and a path without it throws
     * IllegalStateException.
     */
    public static String resolveAgainstRealPath(String path) {
        if (path != null) {
            String odkRootPath = Collect.getODKRootPath();
            if (!path.startsWith(odkRootPath)) {
                String rootFolderName = Collect.getCurrentWorkspace().getRootFolderName();
                if (path.contains(rootFolderName)) {
                    // The +1 skips the separator that follows the folder name; a path that ends
                    // exactly at the folder name leaves no character to skip and substring throws.
                    String relativePath = path.substring(path.indexOf(rootFolderName) + rootFolderName.length() + 1);
                    return new File(odkRootPath, relativePath).getAbsolutePath();
                } else {
                    throw new IllegalStateException("This path (" + path + ") is not under the TorlaTro root folder. Have that data been collected with a different application?");
                }
            }
        }

        return path;
    }

    /**
     * Same remapping as resolveAgainstRealPath, but the target root comes from the given
     * DataLocation, so one stored path can be re-rooted into different storage locations.
     */
    public static String resolveAgainstRealPathInLocation(String path, DataLocation dataLocation, Context context) {
        if (path != null) {
            String rootPath = dataLocation.getDataRootFolder(context).getAbsolutePath();
            if (!path.startsWith(rootPath)) {
                String rootFolderName = Collect.getCurrentWorkspace().getRootFolderName();
                if (path.contains(rootFolderName)) {
                    String relativePath = path.substring(path.indexOf(rootFolderName) + rootFolderName.length() + 1);
                    return new File(rootPath, relativePath).getAbsolutePath();
                } else {
                    throw new IllegalStateException("This path (" + path + ") is not under the TorlaTro root folder. Have that data been collected with a different application?");
                }
            }
        }

        return path;
    }

    /**
     * Returns the suffix that starts at the slash before the root folder name, so the folder name
     * is kept. For example, "/sdcard/root/forms/a.xml" with folder "root" gives
     * "/root/forms/a.xml". A path that doesn't contain "/" plus the folder name throws
     * IllegalStateException.
     */
    public static String getRelativePath(String absolutePath) {
        String rootFolderName = Collect.getCurrentWorkspace().getRootFolderName();

        // Prepending "/" makes the match begin at a separator and makes the returned suffix start
        // with one.
        if (!rootFolderName.startsWith("/")) {
            rootFolderName = "/" + rootFolderName;
        }

        if (absolutePath.contains(rootFolderName)) {
            return absolutePath.substring(absolutePath.indexOf(rootFolderName));
        }

        throw new IllegalStateException("This path (" + absolutePath + ") is not under the TorlaTro root folder. Have that data been collected with a different application?");
    }

    public static double getDefaultLocationAccuracy() {
        // retrieve default location accuracy from the workspace admin settings, use default fallback value if not set
        String serverDefaultLocationAccuracy = Collect.getWorkspaceAdminSettings().getString(
                "location_accuracy_gps",
                Collect.getInstance().getString(R.string.default_location_accuracy_gps_entry_value));
        double defaultAccuracy;
        try {
            defaultAccuracy = Double.valueOf(serverDefaultLocationAccuracy);
        } catch (NumberFormatException nfe) {
            // A non-numeric setting is not replaced by a default; it fails the caller with an
            // unchecked exception that carries the raw text. Double.valueOf trims surrounding
            // whitespace and also accepts forms such as "NaN" and "Infinity".
            throw new RuntimeException("The location accuracy is not a number: " + serverDefaultLocationAccuracy);
        }

        return defaultAccuracy;
    }

    /**
     * The question's "accuracyThreshold" attribute (no namespace) wins over the workspace default.
     * A null or empty attribute falls back to getDefaultLocationAccuracy, "5" gives 5.0, and "abc"
     * throws RuntimeException. The initial 0 is overwritten on every path that returns.
     */
    public static double getAccuracyThreshold(FormEntryPrompt fep) {
        double accuracyThresholdMeters = 0;
        String accuracy = fep.getQuestion().getAdditionalAttribute(null, "accuracyThreshold");
        if (accuracy == null || accuracy.length() == 0) {
            accuracyThresholdMeters = Utils.getDefaultLocationAccuracy();
        } else {
            try {
                accuracyThresholdMeters = Double.parseDouble(accuracy);
            } catch (NumberFormatException nfe) {
                throw new RuntimeException("The configured accuracy is not a number: " + accuracy);
            }
        }

        return accuracyThresholdMeters;
    }

    /**
     * KeyguardManager.isDeviceSecure exists from API level 23, and here it is resolved by
     * reflection at run time. On those versions any exception is appended to the errors file and
     * treated as not secure. Older versions combine the keyguard check with the lock-pattern
     * setting.
     */
    public static boolean isDeviceSecure() {
        Collect ctx = Collect.getInstance();
        KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= 23/*M*/) {
            try {
                Method method = KeyguardManager.class.getMethod("isDeviceSecure");
                return (Boolean) method.invoke(keyguardManager);
            } catch (Exception e) {
                // If there's an exception, we can't detect if the device is secured
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, ctx);
            }
            // Reached only after the reflective call failed; since the state can't be known, it
            // reports the device as not secured.
            return false;
        } else {
            // isKeyguardSecure can miss a pattern lock on older versions, so the secure-settings
            // flag is checked as a second source.
            return keyguardManager.isKeyguardSecure() || isPatternSet(ctx);
        }
    }

    /**
     * A missing DevicePolicyManager counts as not encrypted. Which status codes count as encrypted
     * depends on API level: ACTIVE_PER_USER exists from 24 and ACTIVE_DEFAULT_KEY from 23.
     * Statuses such as INACTIVE, ACTIVATING or UNSUPPORTED return false on every level.
     */
    public static boolean isDeviceEncrypted() {
        DevicePolicyManager dpm = (DevicePolicyManager) Collect.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) return false;

        int status = dpm.getStorageEncryptionStatus();
        if (Build.VERSION.SDK_INT >= 24) {
            return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                    || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                    || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
        } else if (Build.VERSION.SDK_INT == 23) {
            return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                    || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY;
        } else {
            return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
        }
    }

    public static boolean isDeviceJailbroken() {
        return RootUtil.isDeviceRooted();
    }

    /**
     * Reads the Settings.Secure lock-pattern flag: 1 means enabled, any other value or a missing
     * setting gives false.
     */
    private static boolean isPatternSet(Context ctx) {
        try {
            int lockPatternEnable = Settings.Secure.getInt(ctx.getContentResolver(),
                    Settings.Secure.LOCK_PATTERN_ENABLED);
            return lockPatternEnable == 1;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * supportsAac returns true, so this yields ".m4a".
     */
    public static String getAuditFilenameExtension() {
        return supportsAac() ? ".m4a" : ".3gpp";
    }

    /**
     * These build flags return fixed values rather than reading any build configuration.
     */
    public static boolean isDebugBuildType() {
        return false;
    }

    public static boolean isOfficialTorlaTroBuild() {
        return true;
    }

    public static boolean supportsAac() {
        return true;
    }

    public static String createAllowPasscodeResetUrl(SharedPreferences preferences, Context context) {
        String clientUrl = createClientUrl(preferences, context);
        return clientUrl + "/allow-app-passcode-reset";
    }

    /**
     * Same composition as createAllowPasscodeResetUrl, with the settings-upload path.
     */
    public static String createUploadSettingsUrl(SharedPreferences preferences, Context context) {
        String clientUrl = createClientUrl(preferences, context);
        return clientUrl + "/collect-settings-upload";
    }

    /**
     * Same composition as createAllowPasscodeResetUrl, with the settings-download path.
     */
    public static String createDownloadSettingsUrl(SharedPreferences preferences, Context context) {
        String clientUrl = createClientUrl(preferences, context);
        return clientUrl + "/collect-settings-download";
    }

    /**
     * Recursively sums File.length() of every regular file below the given path, which is the
     * logical byte size, not disk blocks. Directories add nothing themselves. A directory whose
     * listFiles() returns null, and a path that doesn't exist, contribute 0.
     */
    public static long calculateAllocatedSpace(File file) {
        if (file.isFile()) {
            return file.length();
        }

        long totalFolderSize = 0;

        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (File subFile : fileList) {
                totalFolderSize += calculateAllocatedSpace(subFile);
            }
        }

        return totalFolderSize;
    }

    /**
     * Checks every Set-Cookie header of this one response. The match is a plain substring test on
     * the whole header value, so "sessionid=abc; Path=/" matches both "sessionid" and "session",
     * and a name that appears only in a cookie value also counts.
     */
    public static boolean isCookieJustReceived(HttpResponse response, String cookieName) {
        Header[] cookieHeaders = response.getHeaders("Set-Cookie");
        if (cookieHeaders != null) {
            for (Header cookieHeader : cookieHeaders) {
                String cookieHeaderValue = cookieHeader.getValue();
                if (cookieHeaderValue != null && cookieHeaderValue.contains(cookieName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The millisecond prefix keeps folders apart when the same name is reused. For example, "My
     * Site!" at time 1000 gives "1000_My_Site_". A null name becomes "1000_null" through string
     * concatenation.
     */
    public static String createWorkspaceFolderName(String workspaceName) {
        return System.currentTimeMillis() + "_" + Utils.removeEscapeNonAlphanumeric(workspaceName);
    }

    /**
     * Creates missing parent folders, then writes the name to "workspace_name.txt" in the platform
     * default charset. FileOutputStream truncates, so any earlier name is replaced, not appended
     * to.
     */
    public static void saveWorkspaceName(String workspaceName, File workspaceRootFolder) throws IOException {
        File workspaceNameFile = new File(workspaceRootFolder.getAbsolutePath() + Utils.SEPARATOR + "workspace_name.txt");
        workspaceNameFile.getParentFile().mkdirs();
        workspaceNameFile.createNewFile();

        try(FileOutputStream out = new FileOutputStream(workspaceNameFile)) {
            out.write(workspaceName.getBytes());
        }
    }

    public static String removeEscapeNonAlphanumeric(String s) {
        if (s == null) {
            return null;
        }

        // Each non-letter, non-digit character is replaced on its own, so runs are not collapsed,
        // e.g. "a - b" gives "a___b".
        return s.replaceAll("[^\\p{Alpha}\\p{Digit}]", "_");
    }

    /**
     * Package name plus "_preferences" is the file name Android uses for default shared
     * preferences, which is where settings lived before workspaces.
     */
    public static String retrieveCollectLegacyWorkspaceSettingsBundleName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    /**
     * The confirm action runs in two steps. If the current workspace already has forms, a second
     * confirmation dialog must be accepted before dedicating; otherwise the workspace is dedicated
     * at once. The workspace is read inside the runnable, so it is the one current when the button
     * is pressed.
     */
    public static void presentDedicatedWorkspaceRequired(final Context context) {
        Utils.presentDedicatedWorkspaceRequired(context, () -> {
            final Workspace dedicateWksp = Collect.getCurrentWorkspace();
            boolean alreadyHaveForms = dedicateWksp.hasAnyForms(context.getContentResolver());
            if (alreadyHaveForms) {
                Utils.presentDedicatedWorkspaceConfirmation(context, new Runnable() {
                    @Override
                    public void run() {
                        Collect.getInstance().getWorkspaceManager().dedicateWorkspace(dedicateWksp, true);
                    }
                }, null);
            } else {
                Collect.getInstance().getWorkspaceManager().dedicateWorkspace(dedicateWksp, true);
            }
        });
    }

    /**
     * The dialog body comes from an inflated layout. The message format receives the server name
     * twice, around the workspace name, and is rendered as HTML. Cancel and back only dismiss, so
     * confirmDedicateRunnable runs only on the positive button and is skipped when null.
     */
    public static void presentDedicatedWorkspaceRequired(final Context context, final Runnable confirmDedicateRunnable) {
        final Workspace dedicateWksp = Collect.getCurrentWorkspace();
        String serverName = dedicateWksp.retrieveServerName();
        String wkspName = dedicateWksp.getName();

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getString(R.string.workspaces_dedicated_required_dialog_title));

        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.workspaces_require_dedicated_layout, null);
        alertDialog.setView(view);

        TextView messageTextView = (TextView) view.findViewById(R.id.workspaces_require_dedicated_message);
        String message = context.getString(R.string.workspaces_dedicated_required_dialog_message, serverName, wkspName, serverName);
        // The two-argument fromHtml exists from API level 24; older versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            messageTextView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            messageTextView.setText(Html.fromHtml(message));
        }

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                context.getString(R.string.workspaces_dedicate_option),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmDedicateRunnable != null) confirmDedicateRunnable.run();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // An empty listener still lets the button dismiss the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Both callbacks are optional; a null one makes its button just dismiss. The message shows the
     * current workspace's server name.
     */
    public static void presentDedicatedWorkspaceConfirmation(Context context, final Runnable confirmDedicateRunnable,
                                                             final Runnable cancelDedicateRunnable) {
        final Workspace dedicateWksp = Collect.getCurrentWorkspace();
        String dialogMessage = context.getString(R.string.dedicated_workspace_confirmation_message,
                dedicateWksp.retrieveServerName());
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(context.getString(R.string.dedicated_workspace_confirmation_title))
                .setMessage(dialogMessage)
                .setPositiveButton(context.getString(R.string.dedicated_workspace_confirmation_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (confirmDedicateRunnable != null) confirmDedicateRunnable.run();
                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cancelDedicateRunnable != null) cancelDedicateRunnable.run();
                            }
                        })
                .show();
    }

    /**
     * No title is set; the positive button hands off to createNewWorkspaceRunnable, and either
     * callback may be null.
     */
    public static void presentUndedicateWorkspaceNotAllowed(Context context, final Runnable createNewWorkspaceRunnable,
                                                          final Runnable cancelUndedicateRunnable) {
        String dialogMessage = context.getString(R.string.undedicate_workspace_disallowed_msg);
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(dialogMessage)
                .setPositiveButton(context.getString(R.string.create_new_workspace),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (createNewWorkspaceRunnable != null) createNewWorkspaceRunnable.run();
                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cancelUndedicateRunnable != null) cancelUndedicateRunnable.run();
                            }
                        })
                .show();
    }

    /**
     * Same two-button pattern as the dedication confirmation, with undedicate texts and no server
     * name in the message.
     */
    public static void presentUndedicateWorkspaceConfirmation(Context context, final Runnable confirmUndedicateRunnable,
                                                              final Runnable cancelUndedicateRunnable) {
        String dialogMessage = context.getString(R.string.undedicate_workspace_confirmation_msg);
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle(
                context.getString(R.string.undedicate_workspace_confirmation_title))
                .setMessage(dialogMessage)
                .setPositiveButton(context.getString(R.string.undedicate_workspace_confirmation_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (confirmUndedicateRunnable != null) confirmUndedicateRunnable.run();
                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cancelUndedicateRunnable != null) cancelUndedicateRunnable.run();
                            }
                        })
                .show();
    }

    /**
     * The title is explicitly null, and the message names the current workspace's server. The
     * positive button offers creating a new workspace instead of renaming.
     */
    public static void presentServerNameChangeNotAllowed(Context context, final Runnable confirmCreateNew,
                                                         final Runnable cancelServerNameChange) {
        final Workspace workspace = Collect.getCurrentWorkspace();
        String dialogMessage = context.getString(R.string.server_name_change_not_allowed, workspace.retrieveServerName());
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle(null)
                .setMessage(dialogMessage)
                .setPositiveButton(context.getString(R.string.create_new_workspace),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (confirmCreateNew != null) confirmCreateNew.run();
                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cancelServerNameChange != null) cancelServerNameChange.run();
                            }
                        })
                .show();
    }

    /**
     * When the current workspace has no valid server name, proceedNormally runs synchronously and
     * no dialog appears. Otherwise the positive button keeps the switch and the negative one
     * creates a new workspace. The builder leaves the dialog cancelable, so dismissing it with
     * back runs neither callback.
     */
    public static void presentServerNameChangeConfirmation(Context context, final Runnable proceedNormally,
                                                           final Runnable createNewWorkspace) {
        final Workspace workspace = Collect.getCurrentWorkspace();
        if (!workspace.hasValidServerName()) {
            if (proceedNormally != null) {
                proceedNormally.run();
            }

            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(context.getString(R.string.confirm_server_name_change_title))
                .setMessage(context.getString(R.string.confirm_server_name_change_text))
                .setPositiveButton(context.getString(R.string.switch_server_name),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (proceedNormally != null) proceedNormally.run();
                            }
                        })
                .setNegativeButton(context.getString(R.string.create_new_workspace),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (createNewWorkspace != null) createNewWorkspace.run();
                            }
                        })
                .show();

        // center the Positive and negative button's text.
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns the buttons only once the dialog is shown, which is why this follows
        // show(). The cast expects the buttons to sit in a LinearLayout.
        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        positiveButtonLL.gravity = Gravity.CENTER;
        // The modified params are set again so the view requests a new layout with the centred
        // gravity.
        positiveButton.setLayoutParams(positiveButtonLL);

        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
        negativeButtonLL.gravity = Gravity.CENTER;
        negativeButton.setLayoutParams(negativeButtonLL);
    }

    /**
     * Removes every occurrence of the hosted-domain suffix, then lower-cases and trims. For
     * example, "Demo." plus the domain gives "demo". The suffix match is case-sensitive because it
     * happens before lower-casing.
     */
    public static String getServerNameFromServerInfo(String serverInfo) {
        if (StringUtils.isBlank(serverInfo)) {
            return BLANK_SERVER_NAME;
        }

        return serverInfo.replace(".torlatro.com", "").toLowerCase().trim();
    }

    /**
     * Reads "serverInfo" from the first form row with this exact file path. No row, or a null or
     * blank value, ends as BLANK_SERVER_NAME.
     */
    public static String getFormServerName(String formFilePath) {
        String serverInfo = null;
        Cursor cursor = Collect.getInstance().getContentResolver().query(FormsProviderAPI.CONTENT_URI,
                null, FormsProviderAPI.FormsColumns.FORM_FILE_PATH + "=?", new String[]{formFilePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                serverInfo = cursor.getString(cursor.getColumnIndex("serverInfo"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return getServerNameFromServerInfo(serverInfo);
    }

    /**
     * Gathers the server name of every form row sharing this form id. Blank server infos are
     * skipped, so the result may be empty, and duplicates collapse in the set.
     */
    public static Set<String> getFormServersNames(String jrFormId) {
        Set<String> serversNames = new HashSet<>();

        Cursor cursor = Collect.getInstance().getContentResolver().query(FormsProviderAPI.CONTENT_URI,
                null, FormsProviderAPI.FormsColumns.JR_FORM_ID + "=?", new String[]{jrFormId}, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                // Resets the cursor before the loop so the first moveToNext lands on row 0.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // get the server info associated with this form
                    String serverInfo = cursor.getString(cursor.getColumnIndex("serverInfo"));
                    if (StringUtils.isNotBlank(serverInfo)) {
                        serversNames.add(getServerNameFromServerInfo(serverInfo));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return serversNames;
    }

    public static String getHeaderValue(Header header) {
        return header != null ? header.getValue() : null;
    }

    /**
     * Builds metadata from the first row for the dataset and server pair, or returns null when
     * there is none. "lastServerDuoSyncd" is stored as text: blank becomes null, and non-numeric
     * text throws NumberFormatException. The finally block closes the cursor on both return paths.
     */
    public static DatasetMetadataInfo getDatasetMetadata(String datasetId, String serverName) {
        Cursor cursor = null;

        try {
            cursor = Collect.getInstance().getContentResolver().query(DatasetMetadataProviderAPI.CONTENT_URI, null,
                    "datasetId=? AND serverName=?",
                    new String[]{datasetId, serverName}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                int datasetServerVersionColumnIndex = cursor.getColumnIndex("latestDatasetServerVersion");
                int latestDatasetServerVersion = cursor.getInt(datasetServerVersionColumnIndex);

                int lastServerDuoSyncdColumnIndex = cursor.getColumnIndex("lastServerDuoSyncd");
                String lastServerDuoSyncdStr = cursor.getString(lastServerDuoSyncdColumnIndex);

                Long lastServerDuoSyncd = null;
                if (!StringUtils.isBlank(lastServerDuoSyncdStr)) {
                    lastServerDuoSyncd = Long.parseLong(lastServerDuoSyncdStr);
                }

                return new DatasetMetadataInfo(datasetId, latestDatasetServerVersion, lastServerDuoSyncd);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Document asXML(byte[] xml) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Comments are dropped and CDATA is merged into adjacent text nodes, so callers see plain
        // text content.
        factory.setIgnoringComments(true);
        factory.setCoalescing(true);

        DocumentBuilder builder = factory.newDocumentBuilder();
        try {
            return builder.parse(new ByteArrayInputStream(xml));
        } catch (SAXException ex) {
            // When the error is an invalid xml character reference, rerun the parsing with that
            // character replaced with '?', reading the xml as UTF-8.
            String pattern = "^Character reference \"(.+)\" is an invalid XML character.$";

            java.util.regex.Matcher matcher = Pattern.compile(pattern).matcher(ex.getMessage());
            if (!matcher.matches()) {
                throw ex;
            }

            // The captured reference text is removed by literal replacement across the whole
            // document decoded as UTF-8. Each retry clears one distinct bad reference, so the
            // recursion runs once per distinct reference found.
            String invalidChar = matcher.group(1);
            String regex = new String(xml, StandardCharsets.UTF_8);
            String modifiedXml = StringUtils.replace(regex, invalidChar, "?");

            // If nothing was replaced, retrying would fail the same way forever, so the original
            // exception is rethrown.
            if (modifiedXml.equals(regex)) {
                throw ex;
            }

            LOGGER.error(ex.getMessage() + " (Found " + invalidChar + " and replaced it with ?)");
            return asXML(modifiedXml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Converting through URL then URI checks the syntax first, failing with MalformedURLException
     * or URISyntaxException. Preemptive basic auth is enabled only for https hosts. The
     * application-wide cookie store is cleared before each request, and workspace restrictions are
     * recorded from every response. The caller owns the returned response and must close it.
     */
    public static CloseableHttpResponse callAPI(String url) throws IOException, URISyntaxException, WorkspacePrivateStorageRestrictionFailedException {
        HttpClientContext httpContext = Collect.getInstance().getHttpContext();
        CloseableHttpClient httpclient = WebUtils.createHttpClient();

        URL verifyURL = new URL(url);
        URI uri = verifyURL.toURI();

        if(uri.getScheme().equals("https")) {
            WebUtils.enablePreemptiveBasicAuth(httpContext, uri.getHost());
        }

        HttpGet req = WebUtils.createOpenRosaHttpGet(uri);

        Collect.getInstance().getCookieStore().clear();
        LOGGER.info("Issuing GET request for " + url);

        CloseableHttpResponse response = httpclient.execute(req, httpContext);
        Collect.getInstance().storeWorkspaceRestrictions(response);

        return response;
    }

    /**
     * True when at least one metadata row for this server has hasLocalChanges "1"; a null server
     * name is logged and gives false.
     */
    public static boolean datasetsHaveLocallyPublishedData(String serverName) {
        if (serverName == null) {
            LOGGER.error("serverName can't be null");
            return false;
        }

        boolean result = false;
        Cursor datasetServerMetadataCursor = Collect.getInstance().getContentResolver().query(DatasetMetadataProviderAPI.CONTENT_URI, null,
                "serverName=? AND hasLocalChanges=?",
                new String[] {serverName, "1" }, null);
        try {
            if (datasetServerMetadataCursor.getCount() > 0) {
                result = true;
            }
        } finally {
            if (datasetServerMetadataCursor != null) {
                datasetServerMetadataCursor.close();
            }
        }

        return result;
    }

    /**
     * Upserts the row keyed by the dataset id and server name pair. Both key columns are written
     * into the caller's ContentValues, which are changed in place. A row is inserted when the
     * query finds none and updated otherwise. A log line is written only for a non-null insert Uri
     * or an update count of exactly 1.
     */
    public static void createOrUpdateDatasetMetadata(String datasetId, String serverName, ContentValues values) {
        if (datasetId == null) {
            LOGGER.error("datasetId can't be null");
            return;
        }

        if (serverName == null) {
            LOGGER.error("serverName can't be null");
            return;
        }

        values.put("datasetId", datasetId);
        values.put("serverName", serverName);

        try (Cursor cursor = Collect.getInstance().getContentResolver().query(DatasetMetadataProviderAPI.CONTENT_URI, null,
                "datasetId=? AND serverName=?",
                new String[] {datasetId, serverName }, null)) {
            if (cursor.getCount() <= 0) {
                Uri inserted = Collect.getInstance().getContentResolver().insert(DatasetMetadataProviderAPI.CONTENT_URI, values);
                if (inserted != null) {
                    LOGGER.info("Metadata created for dataset: " + datasetId);
                }
            } else {
                int updated = Collect.getInstance().getContentResolver().update(DatasetMetadataProviderAPI.CONTENT_URI, values,
                        "datasetId=? AND serverName=?",
                        new String[] {datasetId, serverName });
                if (updated == 1) {
                    LOGGER.info("Dataset " + datasetId + " metadata updated");
                }
            }
        }
    }

    /**
     * Returns the provider's deleted-row count, 0 when no row matches the pair.
     */
    public static int deleteDatasetMetadata(String datasetId, String serverName) {
        return Collect.getInstance().getContentResolver().delete(DatasetMetadataProviderAPI.CONTENT_URI,
                "datasetId=? AND serverName=?",
                new String[] {datasetId, serverName });
    }

    /**
     * An instance's own "serverName" column wins and is returned as stored, without normalizing.
     * When it is null, the name comes from the form matched by form id and version, normalized
     * through getServerNameFromServerInfo, so a blank form value gives BLANK_SERVER_NAME. A
     * missing instance row or form info gives null.
     */
    public static String getInstanceServerName(String instanceId) {
        String instanceServerName = null;

        Cursor instancesCursor = Collect.getInstance().getContentResolver().query(
                InstanceProviderAPI.CONTENT_URI, null, InstanceProviderAPI.InstanceColumns._ID + "=?",
                new String[] { instanceId }, null);
        try {
            if (instancesCursor != null && instancesCursor.getCount() > 0) {
                instancesCursor.moveToFirst();

                String jrInstanceFormId = instancesCursor.getString(instancesCursor
                        .getColumnIndex(InstanceProviderAPI.InstanceColumns.JR_FORM_ID));
                String jrInstanceVersion = instancesCursor.getString(instancesCursor
                        .getColumnIndex(InstanceProviderAPI.InstanceColumns.JR_VERSION));

                // grab server name from the instance, if there's one configured
                String instanceServerNameColumn = instancesCursor
                        .getString(instancesCursor.getColumnIndex("serverName"));
                if (instanceServerNameColumn == null) {
                    // the instance doesn't have a server info associated so grab the server info from the form
                    FormInfo formInfo = FormUtils.getFormInfo(jrInstanceFormId, jrInstanceVersion,
                            Collect.getInstance().getContentResolver());
                    if (formInfo != null) {
                        String formServerInfo = formInfo.getFormMeta().get("serverInfo");
                        instanceServerName = Utils.getServerNameFromServerInfo(formServerInfo);
                    }
                } else {
                    instanceServerName = instanceServerNameColumn;
                }
            }
        } finally {
            if (instancesCursor != null) {
                instancesCursor.close();
            }
        }

        return instanceServerName;
    }

    public static float getServerVersion(String instanceDbVersion) {
        // Only one leading lower-case "v" is removed, e.g. "v2.5" becomes "2.5" before
        // convertToFloat; a null argument throws NullPointerException here.
        instanceDbVersion = instanceDbVersion.startsWith("v") ? instanceDbVersion.substring(1)
                : instanceDbVersion;

        return Float.parseFloat(convertToFloat(instanceDbVersion));
    }

    /**
     * The file check only decides whether to query. The column names come from querying
     * contentUri, not from the file, and a null cursor also gives null.
     */
    public static String[] getDBTableColumns(File dataBaseFile, Uri contentUri) {
        if (!dataBaseFile.exists()) {
            return null;
        }

        String[] columnNames = null;

        Cursor pgCursor = Collect.getInstance().getContentResolver().query(contentUri, null, null, null, null);
        try {
            if (pgCursor != null) {
                columnNames = pgCursor.getColumnNames();
            }
        } finally {
            if (pgCursor != null) {
                pgCursor.close();
            }
        }

        return columnNames;
    }

    public static void writeDataInCsvFile(List<String[]> data, String folder, String fileName) throws Exception {
        // ".csv" is appended to fileName. FileWriter opens without append, so an existing file is
        // overwritten.
        try (CSVWriter csvWriter = new CSVWriter(new FileWriter(new File(folder, fileName + ".csv").getAbsolutePath()))) {
            csvWriter.writeAll(data);
        }
    }

    /**
     * The first CSV row is the header. The result pairs the header names as a set with one map per
     * data row keyed by header name. An "_id" column stays in the set but is left out of the row
     * maps. An empty file gives a null set and an empty list. Duplicate header names collapse in
     * the set, and within a row the later column's value wins.
     */
    public static Pair<Set<String>, List<Map<String, String>>> readDataFromCsvFile(String filePath) throws Exception {
        List<Map<String, String>> data = new ArrayList<>();
        Set<String> columns = null;

        String[] header;
        String[] nextLine;
        try (CSVReader reader = new CSVReader(new FileReader(filePath))) {
            if ((header = reader.readNext()) != null) {
                columns = new HashSet<>(Arrays.asList(header));

                if(header.length == 0) {
                    return new Pair<Set<String>, List<Map<String, String>>>(columns, data);
                }

                while ((nextLine = reader.readNext()) != null) {
                    Map<String, String> content = new HashMap<>();
                    for(int i = 0; i < header.length; i++) {
                        if (!"_id".equals(header[i])) {
                            content.put(header[i], nextLine[i]);
                        }
                    }
                    data.add(content);
                }
            }
        }

        return new Pair<Set<String>, List<Map<String, String>>>(columns, data);
    }

    /**
     * Null values are stored with putNull so the column is explicitly set to NULL instead of being
     * left out; other values are always stored as strings.
     */
    public static ContentValues mapToContentValues(Map<String, String> data) {
        ContentValues contentValues = new ContentValues();

        for (Map.Entry<String, String> entry : data.entrySet()) {
            String value = entry.getValue();
            String key = entry.getKey();

            if (value == null) {
                contentValues.putNull(key);
            } else {
                contentValues.put(key, value);
            }
        }

        return contentValues;
    }

    /**
     * The label is the current enumerator's name, or the workspace username when no enumerator is
     * set, then a space and the first three characters of the device id upper-cased. For example,
     * "field1" with id "abc123" gives "field1 ABC".
     */
    public static String generateUniqueDeviceName() {
        Enumerator enumerator = Collect.getInstance().getEnumeratorsManager().getCurrentEnumerator();

        String deviceId = new PropertyManager(Collect.getInstance().getApplicationContext()).
                getSingularProperty("deviceid");

        if (enumerator == null) {
            return Collect.getInstance().getWorkspaceManager().getCurrentWorkspace().retrieveUsername() + " " + deviceId.substring(0, 3).toUpperCase();

        } else {
            return enumerator.getName() + " " + deviceId.substring(0, 3).toUpperCase();
        }
    }

    /**
     * Writes a chunk into the existing cache file "casesToTransfer.zip" at an absolute offset and
     * never creates the file. Mode "rw" keeps existing bytes, so chunks can arrive in any order.
     * Seeking past the end and writing extends the file. An IOException is printed and reported as
     * false.
     */
    public static boolean writeToFileFromPosition(byte[] data, long offset) {
        File casesToTransferFile = new File(Collect.getCachePath(), "casesToTransfer.zip");

        if (!casesToTransferFile.exists()) {
            // the file does not exist yet so we don't write on it
            return false;
        }

        try (RandomAccessFile casesToTransferRandomAccessFile = new RandomAccessFile(casesToTransferFile, "rw")) {
            casesToTransferRandomAccessFile.seek(offset);
            casesToTransferRandomAccessFile.write(data);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Makes the same host-bean choice as createClientUrl but returns a label: LOCAL_WIFI, or the
     * host name without scheme, e.g. "demo." plus the hosted domain.
     */
    public static String getConfiguredSourceInfo() {
        SharedPreferences settings = Collect.getWorkspaceGeneralSettings();
        HostBean hostBean = Collect.getInstance().getHostBean();

        return hostBean != null ? LOCAL_WIFI : String.format("%s.torlatro.com", Utils.discoverClientName(settings, Collect.getInstance())
                .trim().toLowerCase());
    }

    /**
     * Builds the parenthesized column list of a CREATE TABLE statement. Each name passes through
     * DBUtils.columnName and is typed text, with an optional integer primary key "_id" first. For
     * example, ["a", "b"] with generateId true gives "(_id integer primary key, " followed by the
     * two converted names, each with " text", separated by ", ", then ")".
     */
    public static String createTableColumnsStatement(List<String> columns, boolean generateId) {
        StringBuilder statement = new StringBuilder();

        statement.append("(");
        if (generateId) {
            statement.append("_id" + " integer" + " primary key, ");
        }

        for (int i = 0; i < columns.size(); i++) {
            statement.append(DBUtils.columnName(columns.get(i)) + " text");
            // The separator is left off after the last column.
            if (i != columns.size() - 1) {
                statement.append(", ");
            }
        }

        statement.append(")");

        return statement.toString();
    }
}
