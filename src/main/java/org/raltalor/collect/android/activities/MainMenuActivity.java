/*
 * Runs the main menu screen: a grid of buttons that open the form, submission, case and file
 * screens, a navigation drawer listing workspaces, and an options menu for settings, restores,
 * send/receive status and local Wi-Fi host discovery. The lifecycle methods share the work.
 * onCreate wires views and registers the update receiver, network receiver and form-package
 * observer. onStart installs dropped settings files and registers the submissions observer.
 * onResume calls refreshScreen, which applies admin visibility rules and registers the IP receiver
 * that onPause unregisters again. Button labels that carry counts are rebuilt by updateButtons,
 * which is reached from the content observer through IncomingHandler, from UpdateReceiver
 * broadcasts and after form packages are installed.
 */
package org.raltalor.collect.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.activities.AdminSettingsEntryPointActivity;
import com.torlatro.collect.android.activities.CasesListActivity;
import com.torlatro.collect.android.activities.CasesTableActivity;
import com.torlatro.collect.android.activities.DeleteFormsActivity;
import com.torlatro.collect.android.activities.EnumeratorSelectActivity;
import com.torlatro.collect.android.activities.FormUpdatesList;
import com.torlatro.collect.android.activities.GlobalSettingsActivity;
import com.torlatro.collect.android.location.LocationService;
import com.torlatro.collect.android.lockscreen.AppLockScreenManager;
import com.torlatro.collect.android.phone.CollectAsPhoneAppSetting;
import com.torlatro.collect.android.phone.DefaultPhoneAppSwitchResult;
import com.torlatro.collect.android.phone.UserIntention;
import com.torlatro.collect.android.quicksetup.QuickSetupActivity;
import com.torlatro.collect.android.settings.SettingsFileInstallerImpl;
import com.torlatro.collect.android.settings.SettingsInstaller;
import com.torlatro.collect.android.settings.SettingsListener;
import com.torlatro.collect.android.storage.StorageManager;
import com.torlatro.collect.android.utils.BadgeDrawable;
import com.torlatro.collect.android.utils.FormPackagesFileObserver;
import com.torlatro.collect.android.utils.FormPackagesInstallResult;
import com.torlatro.collect.android.utils.Queue;
import com.torlatro.collect.android.utils.QueueStatus;
import com.torlatro.collect.android.workspace.AddWorkspaceActivity;
import com.torlatro.collect.android.workspace.Workspace;
import com.torlatro.collect.android.workspace.WorkspaceException;
import com.torlatro.collect.common.enumerators.Enumerator;
import com.torlatro.collect.common.exceptions.BackupException;
import com.torlatro.collect.common.listeners.FormUpdateListener;
import com.torlatro.collect.common.local.HostBean;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.debug.DebugUtils;
import com.torlatro.collect.local.AbstractDiscovery;
import com.torlatro.collect.local.DefaultDiscovery;
import com.torlatro.collect.local.NetInfo;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.service.CallStateListener;
import com.torlatro.collect.service.SCTOPhoneListener;
import com.torlatro.collect.update.FormUpdateUtils;
import com.torlatro.collect.util.BackupUtils;
import com.torlatro.collect.util.IconOverride;
import com.torlatro.collect.util.PhoneCallUtils;
import com.torlatro.collect.util.RecoveryUtils;
import com.torlatro.collect.util.RestoreUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.collect.util.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.application.phone.PhoneCallManager;
import org.raltalor.collect.android.logic.PropertyManager;
import org.raltalor.collect.android.preferences.AboutPreferencesActivity;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;
import org.raltalor.collect.android.preferences.PreferencesActivity;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.receivers.NetworkReceiver;
import org.raltalor.collect.android.utilities.CompatibilityUtils;

/**
 * Besides being the launcher screen, the activity receives phone call state changes
 * (CallStateListener), the progress and completion of a send/receive run (FormUpdateListener), and
 * settings-file install results (SettingsListener). The static helpers near the end,
 * isAdminPasswordSet, tryToOpenAdminSettings and showAdminAccessPasswordDialog, take any Activity
 * so other screens can reuse the admin password gate.
 */
public class MainMenuActivity extends AppCompatDefaultActivity implements CallStateListener, FormUpdateListener, SettingsListener {
    private static final String t = "MainMenuActivity";

    /**
     * Dialog id handed to showDialog in sendAndReceiveNow; onCreateDialog builds the
     * ProgressDialog for it on first use and onPrepareDialog resets its message on every later
     * show.
     */
    public static final int PROGRESS_DIALOG = 2;

    // menu options
    private static final int MENU_PREFERENCES = Menu.FIRST;
    /**
     * Each menu id is a distinct offset from Menu.FIRST, so onOptionsItemSelected can switch on
     * getItemId and onPrepareOptionsMenu can look items up with findItem; two items sharing an id
     * would make findItem return only one of them.
     */
    private static final int MENU_ADMIN = Menu.FIRST + 1;
    private static final int MENU_RESTORE_DATA = Menu.FIRST + 2;
    private static final int MENU_RESTORE_ORPHAN_SAVEPOINT = Menu.FIRST + 3;
    private static final int MENU_LOCAL_WIFI = Menu.FIRST + 4;
    private static final int MENU_QUEUE_COUNT = Menu.FIRST + 5;
    private static final int MENU_SEND_RECEIVE = Menu.FIRST + 6;
    private static final int MENU_REFRESH = Menu.FIRST + 7;
    private static final int MENU_PHONE_APP = Menu.FIRST + 8;

    /**
     * Passed as the shouldExit argument of createErrorDialog: with EXIT, pressing the dialog's
     * button also finishes this activity; with DO_NOT_EXIT the dialog just closes.
     */
    private static final boolean DO_NOT_EXIT = false;
    private static final boolean EXIT = true;

    /**
     * The main buttons are found once in onCreate; refreshScreen shows or hides them from admin
     * settings, and updateButtons rewrites the labels that include counts.
     */
    private Button mReviewDataButton;
    private Button mSendDataButton;
    private Button mGetFormsButton;
    private Button mManageCasesButton;
    private Button mInstallFormUpdatesButton;
    private Button mInstallFormPackagesButton;
    private Button mEnterDataButton;
    private Button mManageFilesButton;

    /**
     * Spacers are hidden and shown together with the button they sit next to, so a hidden button
     * leaves no gap; the send and manage-files buttons have no spacer of their own.
     */
    private View mReviewSpacer;
    private View mEnterDataSpacer;
    private View mGetFormsSpacer;
    private View mManageCasesSpacer;
    private View mInstallFormsSpacer;

    /**
     * Built while the activity object is constructed, so it is bound to the main thread's looper;
     * the content observer posts here instead of touching views from whatever thread delivers
     * onChange.
     */
    private IncomingHandler mHandler = new IncomingHandler(this);
    /**
     * Constructed with no Handler, so onChange is delivered on a background thread; it only
     * forwards an empty message to mHandler.
     */
    private MyContentObserver mContentObserver = new MyContentObserver();

    /**
     * Holds the last dialog built by createErrorDialog, the send/receive status dialog or the
     * restore dialog; onPause dismisses it if it is still showing. Each new dialog of these kinds
     * replaces the reference.
     */
    private AlertDialog mAlertDialog;
    /**
     * Created lazily in onCreateDialog for PROGRESS_DIALOG; onFormUpdateCheckProgress changes its
     * message and onFormUpdateCheckComplete dismisses it.
     */
    private ProgressDialog mProgressDialog;

    private UpdateReceiver updateReceiver;
    /**
     * The three registration flags below pair each register or startWatching in onCreate with the
     * matching unregister or stopWatching in onDestroy, so neither side runs twice.
     */
    private boolean updateReceiverRegistered = false;
    private FormPackagesFileObserver formPackagesObserver;
    private boolean formPackagesObserverRegistered = false;
    /**
     * Created at most once, in onStart, and only when READ_PHONE_STATE is granted; onDestroy stops
     * the telephony listening and sets it back to null.
     */
    private SCTOPhoneListener sctoPhoneListener;

    // Progress of the local wifi discovery.
    private ProgressDialog progressDialog;

    /**
     * Shown by refreshScreen only when the app is installed on external storage; tapping it opens
     * the app's system settings page.
     */
    private View sdWarningView;
    private TextView suppressedNotificationsNoteView, offlinePublishingDisabledNoteView;
    private Button closeOfflinePublishingDisabledNoteView;
    /**
     * Shown by addHost with the found host's name after a successful local Wi-Fi discovery and
     * hidden again by disconnectFromWifi; tapping it runs the same flow as the Wi-Fi menu item.
     */
    private TextView localWiFiNoteView;

    //Background network activity menu indicator stuff.
    private MenuItem queueMenu = null;
    /**
     * These menu items exist only after onCreateOptionsMenu runs, so every method that updates
     * them first checks for null.
     */
    private MenuItem wifiMenu = null;
    private MenuItem sendReceiveMenu = null;
    private MenuItem refreshMenu = null;

    /**
     * Created in onCreate and used by scanForSettings, which runs in onStart, so it is always set
     * before its first use; onStop asks it to dismiss any dialogs it opened.
     */
    private SettingsInstaller settingsFileInstaller;

    private NetworkReceiver networkListener;
    private boolean networkListenerRegistered = false;

    //background wifi indicator
    protected NetInfo net = null;
    /**
     * Hash code of net seen by the last connectivity broadcast; when it changes, the receiver
     * treats the network as new, cancels discovery and recomputes the address range below.
     */
    private int currentNetwork = 0;
    /**
     * Current IPv4 address and the first and last addresses to probe, held as unsigned 32-bit
     * values in longs; startDiscovering passes all three to the discovery task.
     */
    private long network_ip = 0;
    private long network_start = 0;
    private long network_end = 0;
    /**
     * Set in onCreate; the receiver below reads it on every broadcast, which works because the
     * receiver is only registered later, from refreshScreen.
     */
    private ConnectivityManager connMgr;

    //discovery task
    private AbstractDiscovery mDiscoveryTask = null;

    /**
     * register connectivity receiver to retrieve ip addresses
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // On a connected Wi-Fi network the Wi-Fi details are refreshed and the IP is read only
            // when an SSID is known; a disconnected or missing network cancels any running
            // discovery without a failure dialog. A connected non-Wi-Fi network changes nothing
            // here.
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info != null) {
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        net.getWifiInfo();
                        if (net.ssid != null) {
                            net.getIp();
                        }
                    }
                } else {
                    cancelDiscovery(false);
                }
            } else {
                cancelDiscovery(false);
            }

            // Runs on every broadcast, not only on Wi-Fi ones, so any change to net's hash code
            // resets discovery and recalculates the scan range from the current ip and cidr.
            if (currentNetwork != net.hashCode()) {
                Log.i(t, "Network info has changed");
                currentNetwork = net.hashCode();
                cancelDiscovery(false);

                //calculate the network address range
                network_ip = NetInfo.getUnsignedLongFromIp(net.ip);
                // slot is the number of host bits: 32 minus the prefix length, e.g. 8 for a /24
                // network.
                int slot = (32 - net.cidr);
                if (net.cidr < 31) {
                    network_start = ((network_ip >> slot) << slot) + 1;
                    network_end = (network_start | ((1 << slot) - 1)) - 1;
                } else {
                    network_start = (network_ip >> slot) << slot;
                    network_end = (network_start | ((1 << slot) - 1));
                }
            }
        }
    };

    /**
     * Holds the activity through a WeakReference so a queued message does not keep a finished
     * activity in memory; once the activity is collected, messages are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<MainMenuActivity> mTarget;

        IncomingHandler(MainMenuActivity target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainMenuActivity target = mTarget.get();

            if (target != null) {
                // Any failure while rebuilding button labels is logged rather than thrown on the
                // main thread, so a bad count cannot crash the menu.
                try {
                    target.updateButtons();
                } catch (Exception e) {
                    Log.e(t, "Cannot update Main screen button labels...", e);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an app passcode is set, mark the current workspace as unlocked.
        if (AppLockScreenManager.withCurrentWorkspace().getAppPasscode() != null) {
            Collect.getInstance().getWorkspaceManager().markAsUnlocked(Collect.getCurrentWorkspaceId());
        }

        // connMgr and net must exist before refreshScreen registers the IP receiver, because the
        // receiver dereferences both on every broadcast.
        connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        net = new NetInfo(getApplicationContext());

        // Install our uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(new SCTOUncaughtExceptionHandler(MainMenuActivity.this));

        setContentView(R.layout.main_menu);

        // The toolbar gets a hamburger icon; its navigation click opens the drawer that
        // updateDrawerContent fills with workspaces.
        initToolbar(IconOverride.HAMBURGER);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DrawerLayout drawer = findViewById(R.id.my_drawer_layout);
                    drawer.openDrawer(GravityCompat.START);
                }
            });
        }

        final Button addWorkspace = findViewById(R.id.workspace_add);
        addWorkspace.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "setOnClickListener", "DRAWER_ADD_WORKSPACE");

                Intent intent = new Intent(getApplicationContext(), AddWorkspaceActivity.class);
                // The request code is matched in onActivityResult, where the drawer is refreshed
                // on RESULT_OK.
                startActivityForResult(intent, AddWorkspaceActivity.ACTIVITY_REQUEST_CODE);

                // The drawer is closed after the add-workspace screen is launched, so returning
                // lands on the main screen with the drawer shut.
                final DrawerLayout drawer = findViewById(R.id.my_drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        final Button appPrefs = findViewById(R.id.app_wide_settings);
        appPrefs.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "setOnClickListener", "DRAWER_APP_WIDE_SETTINGS");

                Intent intent = new Intent(getApplicationContext(), GlobalSettingsActivity.class);
                startActivity(intent);
            }
        });

        final Button aboutCollect = findViewById(R.id.about_collect);
        aboutCollect.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "setOnClickListener", "DRAWER_ABOUT_COLLECT");

                Intent intent = new Intent(getApplicationContext(), AboutPreferencesActivity.class);
                startActivity(intent);
            }
        });

        TextView versionHeading = findViewById(R.id.main_menu_header);
        versionHeading.setText(Collect.getInstance().getVersionedAppName());

        mReviewSpacer = findViewById(R.id.review_spacer);
        mEnterDataSpacer = findViewById(R.id.enter_data_spacer);
        mGetFormsSpacer = findViewById(R.id.get_forms_spacer);

        mInstallFormUpdatesButton = findViewById(R.id.update_forms_button);
        // The "0" label is only a placeholder; updateButtons replaces it with the real count or
        // hides the button when there is nothing to install. The packages button below is handled
        // the same way.
        mInstallFormUpdatesButton.setText(getString(R.string.update_forms_button, "0"));
        mInstallFormUpdatesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "installFormUpdates", "click");

                Intent i = new Intent(getApplicationContext(), FormUpdatesList.class);
                startActivity(i);
            }
        });

        mInstallFormPackagesButton = findViewById(R.id.form_packages_button);
        mInstallFormPackagesButton.setText(getString(R.string.form_packages_button, "0"));
        mInstallFormPackagesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "installFormPackages", "click");

                // The count is read again at click time; if it has dropped to zero the click does
                // nothing.
                int count = formPackagesObserver.getAvailablePackagesCount();
                if (count > 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainMenuActivity.this).create();
                    alertDialog.setTitle(getString(R.string.install_form_packages_confirm_title));
                    alertDialog.setMessage(getString(R.string.install_form_packages_confirm_message, String.valueOf(count)));
                    DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            // Only the install button is handled; the skip button just lets the
                            // dialog close.
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Installs every available package and chooses the dialog by
                                    // failure count: zero failures gives the success message, any
                                    // failure shows the result's own message under the failure
                                    // title. updateButtons then re-reads the now smaller package
                                    // count.
                                    FormPackagesInstallResult result = formPackagesObserver.installFormPackages(MainMenuActivity.this);
                                    if (result.getFailedCount() == 0) {
                                        createErrorDialog(getString(R.string.install_form_packages_success_message), getString(R.string.success), DO_NOT_EXIT);
                                    } else {
                                        createErrorDialog(result.getMessage(), getString(R.string.install_form_packages_failure_message), DO_NOT_EXIT);
                                    }
                                    updateButtons();
                                    break;
                            }
                        }
                    };
                    alertDialog.setCancelable(false);
                    // setButton and setButton2 are the older AlertDialog calls for the positive
                    // and negative buttons, which is why the listener switches on BUTTON_POSITIVE
                    // and BUTTON_NEGATIVE.
                    alertDialog.setButton(getString(R.string.install_updates_confirm_ok), quitListener);
                    alertDialog.setButton2(getString(R.string.install_updates_confirm_skip), quitListener);
                    alertDialog.show();
                }
            }
        });

        mInstallFormsSpacer = findViewById(R.id.install_forms_spacer);

        mManageCasesButton = findViewById(R.id.manage_cases);
        mManageCasesButton.setText(getString(R.string.manage_cases_button));
        mManageCasesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "manageCases", "click");

                // The cases screen is the table view only when the display mode is exactly
                // "table"; any other value, null included, picks the list view.
                Boolean casesAsTable = "table".equals(Collect.getInstance().getCasesManager().getCasesManagementOptions().getDisplayMode());

                boolean enumeratorsFeatureEnabled = false;
                // If checking the enumerators feature throws, the error is logged and written to
                // the errors file, and the feature is treated as off so the cases screen still
                // opens.
                try {
                    enumeratorsFeatureEnabled =
                            Collect.getInstance().getEnumeratorsManager().isEnumeratorsFeatureEnabled();
                } catch (Exception e) {
                    Log.e(t, e.getMessage(), e);
                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, MainMenuActivity.this);
                }

                boolean enumeratorIsSelected = false;

                if (enumeratorsFeatureEnabled) {
                    Enumerator currentEnumerator = Collect.getInstance().getEnumeratorsManager().getCurrentEnumerator();
                    // An enumerator counts as selected only when one exists and its id is not
                    // empty.
                    enumeratorIsSelected = (currentEnumerator != null && !StringUtils.isEmpty(currentEnumerator.getId()));
                }

                Intent i;

                // With enumerators on and none chosen, the enumerator picker opens first and gets
                // the intended cases screen as "intent-to-go". Class.toString yields "class "
                // followed by the full name, so the picker must expect that form. Otherwise the
                // table or list screen opens directly.
                if (enumeratorsFeatureEnabled && !enumeratorIsSelected) {
                    Class<?> caller = casesAsTable ? CasesTableActivity.class : CasesListActivity.class;
                    i = new Intent(getApplicationContext(), EnumeratorSelectActivity.class);
                    i.putExtra("intent-to-go", caller.toString());
                } else if (casesAsTable) {
                    i = new Intent(getApplicationContext(), CasesTableActivity.class);
                } else {
                    i = new Intent(getApplicationContext(), CasesListActivity.class);
                }

                startActivity(i);
            }
        });

        mManageCasesSpacer = findViewById(R.id.manage_cases_spacer);

        mEnterDataButton = findViewById(R.id.enter_data);
        mEnterDataButton.setText(getString(R.string.enter_data_button));
        mEnterDataButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "fillBlankForm", "click");

                // Each main button below logs its click and then opens one screen; which of these
                // buttons are visible is decided in refreshScreen.
                Intent i = new Intent(getApplicationContext(), FormChooserList.class);
                startActivity(i);
            }
        });

        mReviewDataButton = findViewById(R.id.review_data);
        mReviewDataButton.setText(getString(R.string.review_data_button));
        mReviewDataButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "editSavedForm", "click");

                Intent i = new Intent(getApplicationContext(), InstanceChooserList.class);
                startActivity(i);
            }
        });

        mSendDataButton = findViewById(R.id.send_data);
        mSendDataButton.setText(getString(R.string.send_data_button));
        mSendDataButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "uploadForms", "click");

                Intent i = new Intent(getApplicationContext(), InstanceUploaderList.class);
                startActivity(i);
            }
        });

        mGetFormsButton = findViewById(R.id.get_forms);
        mGetFormsButton.setText(getString(R.string.get_forms));
        mGetFormsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "downloadBlankForms", "click");

                // Test if there are updatable forms, in which case, we
                // will allow the user to download them but with a prior
                // warning
                if (FormUpdateUtils.getUpdateList().size() > 0) {
                    // When form updates are pending, the user is asked first instead of going
                    // straight to the download list.
                    AlertDialog alertDialog = new AlertDialog.Builder(MainMenuActivity.this).create();
                    alertDialog.setTitle(getString(R.string.install_updates_confirm_title));
                    alertDialog.setMessage(getString(R.string.install_updates_confirm_message));
                    DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Intent intent;
                            switch (i) {
                                // Skip (negative) opens the normal download list; install
                                // (positive) opens the updates list. The dialog is not cancelable,
                                // so one of these two buttons is always chosen.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Collect.getInstance().getActivityLogger().logAction(this, "createInstallDialog", "skip");
                                    intent = new Intent(getApplicationContext(), FormDownloadList.class);
                                    startActivity(intent);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    Collect.getInstance().getActivityLogger().logAction(this, "createInstallDialog", "install");
                                    intent = new Intent(getApplicationContext(), FormUpdatesList.class);
                                    startActivity(intent);
                                    break;
                            }
                        }
                    };
                    alertDialog.setCancelable(false);

                    alertDialog.setButton(getString(R.string.install_updates_confirm_ok), quitListener);
                    alertDialog.setButton2(getString(R.string.install_updates_confirm_skip), quitListener);

                    alertDialog.show();
                } else {
                    Intent i = new Intent(getApplicationContext(), FormDownloadList.class);
                    startActivity(i);
                }
            }
        });

        mManageFilesButton = findViewById(R.id.manage_forms);
        mManageFilesButton.setText(getString(R.string.manage_files));
        mManageFilesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "deleteSavedForms", "click");

                Intent i = new Intent(getApplicationContext(), DeleteFormsActivity.class);
                startActivity(i);
            }
        });

        sdWarningView = findViewById(R.id.sd_warning);
        sdWarningView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system details page for this package, where the user can manage the
                // app's storage and installation location.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        localWiFiNoteView = findViewById(R.id.local_wifi_note);
        localWiFiNoteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the connected-host note runs the same flow as the Wi-Fi menu item, which
                // here normally offers to disconnect.
                onLocalWifi();
            }
        });

        suppressedNotificationsNoteView = findViewById(R.id.suppressed_notifications);
        suppressedNotificationsNoteView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same system details page as the SD warning, where the user can turn this app's
                // notifications back on.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        // The flag makes sure onCreate registers the receiver only once. From API 34
        // (UPSIDE_DOWN_CAKE) a receiver registered at runtime must state whether it is exported,
        // so RECEIVER_NOT_EXPORTED is passed there; older versions use the plain four-argument
        // call.
        if (updateReceiver == null) {
            updateReceiver = new UpdateReceiver();
        }
        if (!updateReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // These four actions are the ones UpdateReceiver.onReceive tells apart: form update,
            // toast message, form package and workspace activation.
            filter.addAction("com.torlatro.android.intent.action.form.UPDATE");
            filter.addAction("com.torlatro.android.intent.action.toast.MESSAGE");
            filter.addAction("com.torlatro.android.intent.action.form.PACKAGE");
            filter.addAction("com.torlatro.android.intent.action.workspace.ACTIVATE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(updateReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(updateReceiver, filter, null, null);
            }
            updateReceiverRegistered = true;
        }

        if (networkListener == null) {
            networkListener = new NetworkReceiver();
        }
        if (!networkListenerRegistered) {
            IntentFilter filter = new IntentFilter();
            // NetworkReceiver listens for connectivity changes for as long as the activity exists;
            // onDestroy unregisters it.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(networkListener, filter);
            networkListenerRegistered = true;
        }

        if (formPackagesObserver == null) {
            // The observer watches the root path for form package files; updateButtons and the
            // packages button read its available count.
            formPackagesObserver = new FormPackagesFileObserver(Collect.getODKRootPath());
        }
        if (!formPackagesObserverRegistered) {
            formPackagesObserver.startWatching();
            formPackagesObserverRegistered = true;
        }

        // Must be set here, before onStart runs scanForSettings.
        this.settingsFileInstaller = new SettingsFileInstallerImpl(this);

        // Crash reports get the current server name as a custom key and the device id as the user
        // id; if reading the device id throws a SecurityException, the user id is simply not set.
        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        instance.setCustomKey("serverName", Collect.getCurrentWorkspace().retrieveServerName());
        try {
            PropertyManager propertyManager = new PropertyManager(this);
            instance.setUserId(propertyManager.getSingularProperty("deviceid"));
        } catch (SecurityException ignored) {
        }

        // Registers this activity with the application singleton.
        Collect.getInstance().setMainMenuActivity(this);
    }

    /**
     * Rebuilds the drawer's workspace list on every call: removeAllViews first, so repeated calls
     * never duplicate rows. The active workspace is found by comparing root folder names, not
     * display names.
     */
    private void updateDrawerContent() {
        final Workspace currentWorkspace = Collect.getCurrentWorkspace();
        String currentRootPath = currentWorkspace.getRootFolderName();
        LinearLayout workspaceLayout = findViewById(R.id.workspaces_layout);
        workspaceLayout.removeAllViews();
        List<Workspace> workspaceList = Collect.getInstance().getWorkspaceManager().getAllWorkspaces();
        for (Workspace workspace : workspaceList) {
            final boolean isActiveWorkspace = currentRootPath.equals(workspace.getRootFolderName());
            // The listener handed to createWorkspaceView activates this workspace and carries an
            // ACTION_QUICK_SETUP intent, with the workspace name, as the post-activation action,
            // so quick setup opens right after activation.
            View view = workspace.createWorkspaceView(getApplicationContext(), isActiveWorkspace, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setPackage limits the implicit action to components of this app.
                    Intent intent = new Intent("ACTION_ACTIVATE_WORKSPACE");
                    intent.putExtra("workspaceId", workspace.getRootFolderName());
                    Intent postActivationAction = new Intent("ACTION_QUICK_SETUP"); // quick setup after activation
                    postActivationAction.putExtra("workspace_name", workspace.getName());
                    postActivationAction.setPackage(getPackageName());
                    intent.putExtra("POST_ACTIVATION_ACTION", postActivationAction);
                    intent.setPackage(getPackageName());
                    startActivity(intent);

                    DrawerLayout drawer = findViewById(R.id.my_drawer_layout);
                    drawer.closeDrawer(GravityCompat.START);
                }
            });
            workspaceLayout.addView(view);

            // A row tap on the active workspace only closes the drawer. For any other workspace,
            // activation goes through the workspace's lock screen manager, and the intent is
            // started directly only when no lock screen was shown.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isActiveWorkspace) {
                        Intent intent = new Intent("ACTION_ACTIVATE_WORKSPACE");
                        intent.putExtra("workspaceId", workspace.getRootFolderName());
                        intent.setPackage(getPackageName());

                        // Render any appository-set App Lock Screen.
                        final AppLockScreenManager appLockScreenManager = new AppLockScreenManager(workspace);
                        final boolean lockScreenWasRendered = appLockScreenManager.enforceAppLockScreen(intent);
                        if (!lockScreenWasRendered) {
                            startActivity(intent);
                        }
                    }

                    DrawerLayout drawer = findViewById(R.id.my_drawer_layout);
                    drawer.closeDrawer(GravityCompat.START);
                }
            });

            final ImageButton contextMenuButton = view.findViewById(R.id.workspace_menu_button);
            contextMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getApplicationContext(), contextMenuButton);

                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.workspace_context_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The popup items are told apart by getOrder, so the menu resource
                            // must give rename, delete, general settings and admin settings the
                            // orders 1 to 4; any other order just consumes the click.
                            switch (item.getOrder()) {
                                case 1: // Rename
                                    tryToRenameWorkspace(workspace);
                                    return true;
                                case 2: // Delete
                                    tryToDeleteWorkspace(workspace, isActiveWorkspace);
                                    return true;
                                // General settings activates the workspace first and then opens
                                // PreferencesActivity as the post-activation action, with the same
                                // lock screen check as a row tap.
                                case 3: // General settings
                                    Intent intent = new Intent("ACTION_ACTIVATE_WORKSPACE");
                                    intent.putExtra("workspaceId", workspace.getRootFolderName());
                                    intent.setPackage(getPackageName());
                                    Intent postActivationAction = new Intent(MainMenuActivity.this, PreferencesActivity.class);
                                    intent.putExtra("POST_ACTIVATION_ACTION", postActivationAction);
                                    postActivationAction.setPackage(getPackageName());
                                    // Render any appository-set App Lock Screen.
                                    final AppLockScreenManager appLockScreenManager = new AppLockScreenManager(workspace);
                                    final boolean lockScreenWasRendered = appLockScreenManager.enforceAppLockScreen(intent);
                                    if (!lockScreenWasRendered) {
                                        startActivity(intent);
                                    }
                                    return true;
                                // Admin settings is requested as the string action
                                // "POST_ACTIVATION_ADMIN_SETTINGS_ACTION" instead of a ready-made
                                // intent, so the activation screen decides how to open it.
                                case 4: // Admin settings
                                    intent = new Intent("ACTION_ACTIVATE_WORKSPACE");
                                    intent.putExtra("workspaceId", workspace.getRootFolderName());
                                    intent.setPackage(getPackageName());
                                    intent.putExtra("POST_ACTIVATION_STRING_ACTION", "POST_ACTIVATION_ADMIN_SETTINGS_ACTION");

                                    // Render any appository-set App Lock Screen.
                                    final AppLockScreenManager appLockScreenManager2 = new AppLockScreenManager(workspace);
                                    final boolean lockScreenWasRendered2 = appLockScreenManager2.enforceAppLockScreen(intent);
                                    if (!lockScreenWasRendered2) {
                                        startActivity(intent);
                                    }
                                    return true;
                            }

                            return true;
                        }
                    });

                    popup.show();
                }
            });
        }
        // With only one workspace, a hint view is appended below its row.
        if (workspaceList.size() == 1) {
            workspaceLayout.addView(getLayoutInflater().inflate(R.layout.workspaces_single_workspace_hint, null));
        }

        updateToolbarTitle();

        TextView workspaceIcon = findViewById(R.id.workspace_icon);
        // The letter icon appears only when there are at least two workspaces. It shows the first
        // letter of the active name in upper case, e.g. "north" gives "N"; a blank or null name is
        // replaced by a single space so substring(0, 1) always has a character to take.
        final boolean hitHeadLightAboutWorkspaceIcon = Collect.getInstance().getWorkspaceManager().getAllWorkspaces().size() > 1;
        workspaceIcon.setVisibility(hitHeadLightAboutWorkspaceIcon ? View.VISIBLE : View.GONE);
        if (hitHeadLightAboutWorkspaceIcon) {
            String workspaceName = currentWorkspace.getName();
            if (StringUtils.isBlank(workspaceName)) {
                workspaceName = " ";
            }
            String iconText = workspaceName.substring(0, 1).toUpperCase();
            workspaceIcon.setText(iconText);
            workspaceIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.workspace_icon_inactive));
        }
    }

    /**
     * Shows a rename dialog pre-filled with the current name and fully selected, so typing
     * replaces it.
     */
    private void tryToRenameWorkspace(final Workspace workspace) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.workspaces_rename_layout, null);
        builder.setView(dialogView);

        final EditText workspaceNewNameEdit = dialogView.findViewById(R.id.workspace_new_name);
        workspaceNewNameEdit.setText(workspace.getName());
        workspaceNewNameEdit.selectAll();

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newName = workspaceNewNameEdit.getText().toString();
                try {
                    // A blank name is ignored without any message; an IOException from the rename
                    // is recorded and shown by handleException, and the drawer is rebuilt only
                    // after a successful rename.
                    if (StringUtils.isNotBlank(newName)) {
                        Collect.getInstance().getWorkspaceManager().renameWorkspace(workspace, newName);
                        updateDrawerContent();
                    }
                } catch (IOException e) {
                    handleException(e);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.create().show();

        // The keyboard request is posted to run after the dialog's views are laid out;
        // showSoftInput called earlier would have no focused window to attach to.
        workspaceNewNameEdit.requestFocus();
        workspaceNewNameEdit.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(workspaceNewNameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Deleting needs two confirmations: a plain dialog and then a checklist dialog whose delete
     * button stays disabled until the required boxes are ticked.
     */
    private void tryToDeleteWorkspace(final Workspace workspace, final boolean isActiveWorkspace) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setTitle(getString(R.string.workspaces_delete_popup_title));
        alertDialog.setMessage(getString(R.string.workspaces_delete_popup1_message));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE: // The second stage
                        dialog.dismiss();
                        final AlertDialog alertDialog = new AlertDialog.Builder(MainMenuActivity.this).create();
                        alertDialog.setTitle(getString(R.string.workspaces_delete_popup_title));

                        View dialogView = LayoutInflater.from(MainMenuActivity.this).inflate(R.layout.workspaces_delete_layout, null);
                        alertDialog.setView(dialogView);
                        final CheckBox checkbox1 = dialogView.findViewById(R.id.workspaces_delete_popup2_message1);
                        final CheckBox checkbox2 = dialogView.findViewById(R.id.workspaces_delete_popup2_message2);

                        OnCheckedChangeListener checkboxListener = null;
                        // The unsent finalized count sets the second checkbox: the singular text
                        // for exactly one, the plural text with the number otherwise, and hidden
                        // entirely at zero.
                        final int submissionsCount = workspace.getUnsentFinalizedSubmissionsCount();
                        checkbox2.setText(submissionsCount == 1 ? getString(R.string.workspaces_delete_popup2_message2_singular)
                                : getString(R.string.workspaces_delete_popup2_message2_plural, submissionsCount));
                        checkbox2.setVisibility(submissionsCount == 0 ? View.GONE : View.VISIBLE);

                        checkboxListener = new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Example: with 3 unsent submissions both boxes must be ticked;
                                // with 0 only the first is needed, because the second box is
                                // hidden. The colour follows the enabled state.
                                boolean enabled = checkbox1.isChecked() && (submissionsCount == 0 || checkbox2.isChecked());
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(enabled ? getResources().getColor(R.color.scto_red) : getResources().getColor(R.color.scto_red_disabled));
                            }
                        };

                        checkbox1.setOnCheckedChangeListener(checkboxListener);
                        checkbox2.setOnCheckedChangeListener(checkboxListener);

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.workspaces_delete_popup_delete2_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Workspace newWorkspace;
                                try {
                                    // deleteWorkspace returns a workspace to switch to, or null. A
                                    // returned workspace is activated through the lock screen
                                    // check; with null, only the drawer is rebuilt.
                                    newWorkspace = Collect.getInstance().getWorkspaceManager().deleteWorkspace(workspace);
                                    if (newWorkspace != null) {
                                        final Intent intent = new Intent("ACTION_ACTIVATE_WORKSPACE");
                                        intent.putExtra("workspaceId", newWorkspace.getRootFolderName());
                                        intent.setPackage(getPackageName());

                                        // Render any appository-set App Lock Screen.
                                        final AppLockScreenManager appLockScreenManager = new AppLockScreenManager(newWorkspace);
                                        final boolean lockScreenWasRendered = appLockScreenManager.enforceAppLockScreen(intent);
                                        if (!lockScreenWasRendered) {
                                            startActivity(intent);
                                        }
                                    } else {
                                        updateDrawerContent();
                                    }
                                } catch (WorkspaceException | IOException e) {
                                    handleException(e);
                                }
                            }
                        });

                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        alertDialog.setCancelable(true);
                        alertDialog.show();

                        // getButton returns the buttons only after show(), so the delete button is
                        // disabled and greyed here, after showing, and stays that way until the
                        // checkbox listener enables it.
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.scto_red_disabled));

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        alertDialog.setCancelable(true);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.workspaces_delete_popup_delete1_button), listener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), listener);
        alertDialog.show();
        // Also done after show(), when the positive button exists, to colour the first-stage
        // delete button red.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.scto_red));
    }

    /**
     * With automatic send/receive on, the title is just the workspace name; otherwise " > " and
     * the main menu label are appended.
     */
    private void updateToolbarTitle() {
        String activeWorkspaceName = Collect.getCurrentWorkspaceName();
        if (Collect.isAutoSendReceiveEnabled()) {
            setTitle(activeWorkspaceName);
        } else {
            setTitle(activeWorkspaceName + " > " + getString(R.string.main_menu));
        }
    }

    /**
     * Register the submissions observer and update the buttons
     */
    private void initializeMainButtons() {
        // Unregistering before registering keeps a single registration even though this runs from
        // onStart and again on each workspace activation. The second argument, true, also reports
        // changes to URIs below CONTENT_URI, not only to CONTENT_URI itself.
        getContentResolver().unregisterContentObserver(mContentObserver);
        getContentResolver().registerContentObserver(InstanceProviderAPI.CONTENT_URI, true, mContentObserver);
        updateButtons();
    }

    /**
     * TorlaTro: Detect factory fresh installation that is NOT the
     * pre-configured demo installation. In this case shows the default
     * startup alert.
     */
    private void checkForUnconfiguredDevice() {
        // Only official builds whose client name equals the default get the welcome dialog, and
        // there the Play services check runs from the dialog's dismiss listener, so the two
        // dialogs follow each other instead of overlapping. All other cases check Play services
        // immediately.
        if (Utils.isOfficialTorlaTroBuild()) {
            final String clientName = Utils.discoverClientName(Collect.getWorkspaceGeneralSettings(), this);
            if (getString(R.string.default_client_name).equals(clientName)) {
                showConfigurationWelcomeDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        verifyGooglePlayServicesStatus();
                    }
                });
                return;
            }
        }
        verifyGooglePlayServicesStatus();
    }

    private void scanForSettings() {
        // Workspaces that allow no outside access skip automatic settings import completely.
        final boolean skipBecauseOtherwiseRestricted = Collect.getCurrentWorkspace().doesNotAllowAnyOutsideAccess();
        if (skipBecauseOtherwiseRestricted) {
            return;
        }
        
        // Auto-install a collect.settings file if present in the ODK root folder
        File externalSettingsPath =
                new File(Collect.getODKRootPath() + "/collect.settings");
        if (externalSettingsPath.exists()) {
            // If the file in the root folder fails to install, the method returns at once and the
            // drop-folder file is not tried.
            if (!settingsFileInstaller.tryToInstallSettingsFile(externalSettingsPath, false, true)) {
                // failed -- don't check for other files
                return;
            }
        }

        // Auto-install a collect.settings file if present in the configuration drop folder
        File deposit = new File(StorageManager.getInstance().getConfigurationFileDropFolder(this), "collect.settings");
        // The drop-folder file is tried whenever it exists, also when there was no root-folder
        // file.
        if (deposit.exists()) {
            settingsFileInstaller.tryToInstallSettingsFile(deposit, true, true);
        }

    }

    /**
     * TorlaTro: Shows the welcome dialog for an unconfigured device, letting
     * the user start the quick setup, install the demo files or do nothing.
     */
    private void showConfigurationWelcomeDialog(DialogInterface.OnDismissListener listener) {
        // The dialog lists three choices in a single-choice list: quick setup (index 0), demo
        // files (1) and do nothing (2); the switch in the OK listener depends on this order.
        final AlertDialog.Builder builder = new AlertDialog.Builder((this));
        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.configure_button_quick_setup));
        items.add(getString(R.string.configure_button_demo));
        items.add(getString(R.string.configure_button_do_nothing));
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.list_msg_dialog, null);
        ((TextView) view.findViewById(R.id.tv_msg)).setText(R.string.configure_welcome_message);
        ListView lv = (ListView) view.findViewById(R.id.lv_items);
        lv.setAdapter(itemsAdapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Quick setup is pre-checked, so pressing OK right away starts it.
        lv.setItemChecked(0, true);
        // Resolve margins (used by CHOICE_MODE_SINGLE)
        ((ViewGroup.MarginLayoutParams) lv.getLayoutParams()).setMargins(0, 0, 0, 0);
        // Resolve list divider
        view.setPadding(UIUtils.dipToPx(this, 10), UIUtils.dipToPx(this, 10), UIUtils.dipToPx(this, 10), UIUtils.dipToPx(this, 0));
        // The theme's standard list divider is read through obtainStyledAttributes; the TypedArray
        // must be recycled once the drawable has been taken from it.
        int[] resourceId = new int[]{android.R.attr.listDivider};
        TypedArray ta = getApplicationContext().obtainStyledAttributes(resourceId);
        Drawable dividerDrawable = ta.getDrawable(0);
        lv.setDivider(dividerDrawable);
        ta.recycle();

        final AlertDialog welcomeDialog = builder.setTitle(R.string.configure_welcome_title).setCancelable(false).setView(view).create();
        welcomeDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // A position of -1 (nothing checked) does nothing. For demo files, the bundled
                // assets are planted and then scanForSettings runs so any settings file that came
                // with them is installed; errors are logged and written to the errors file. Quick
                // setup dismisses and opens QuickSetupActivity. The dismiss listener given by the
                // caller runs whenever the dialog closes.
                final int pos = lv.getCheckedItemPosition();
                if (pos >= 0) {
                    switch (pos) {
                        // Plant the demo assets provided within the default APK
                        case 1:
                            try {
                                Collect.plantBundledAssets(MainMenuActivity.this);

                                welcomeDialog.dismiss();

                                scanForSettings();
                            } catch (Exception e) {
                                Log.e(t, e.getMessage(), e);
                                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, MainMenuActivity.this);
                            }
                            break;
                        // Start the quick setup
                        case 0:
                            welcomeDialog.dismiss();
                            Intent intent = new Intent(getBaseContext(), QuickSetupActivity.class);
                            startActivity(intent);
                            break;
                        // Case 2: The "do nothing" scenario -- falls through with no action
                    }
                }
            }
        });

        if (listener != null) {
            welcomeDialog.setOnDismissListener(listener);
        }
        welcomeDialog.show();
    }

    /**
     * if Google Play services are available but the location service still
     * uses the legacy API, reinstall the location service.
     */
    protected void verifyLocationService() {
        // Only when Google Play services are available: a location service still on the legacy API
        // is shut down and a new one is installed, so location then comes from the Play services
        // API.
        if (CompatibilityUtils.isGooglePlayServicesAvailable(this)) {
            LocationService ls = Collect.getInstance().getLocationService();
            if (ls != null && ls.usingLegacyAPI()) {
                // we're using the legacy API with the new services
                ls.shutdown();
                Collect.getInstance().installLocationService();
            }
        }
    }

    private void verifyGooglePlayServicesStatus() {
        // Non-SUCCESS results get a dialog. The three known codes (missing, update required,
        // disabled) each get their own message and action button; any other code is shown by its
        // number with only the continue button, e.g. a result of 9 gives the general error text
        // with "9".
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            String message;
            String button;
            switch (result) {
                case ConnectionResult.SERVICE_MISSING:
                    message = getString(R.string.gps_no_google_play_services);
                    button = getString(R.string.gps_install_google_play_services_button);
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    message = getString(R.string.gps_update_google_play_services);
                    button = getString(R.string.gps_update_google_play_services_button);
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    message = getString(R.string.gps_enable_google_play_services);
                    button = getString(R.string.gps_enable_google_play_services_button);
                    break;
                default:
                    message = getString(R.string.gps_general_error_google_play_services, String.valueOf(result));
                    button = null;
                    break;
            }

            AlertDialog d = new AlertDialog.Builder(this).create();

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    switch (arg1) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // The action button finishes this activity after launching. A disabled
                            // service opens the Play services app details page so it can be
                            // enabled; missing or outdated services open the market page, and if
                            // no store app can handle that link, an error dialog is shown instead.
                            if (result == ConnectionResult.SERVICE_DISABLED) {
                                // if disabled, we need to open Settings | Application
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE, null);
                                i.setData(uri);
                                startActivity(i);
                                finish();
                            } else {
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.google.android.gms"));
                                    startActivity(i);
                                    finish();
                                } catch (ActivityNotFoundException e) {
                                    createErrorDialog("Please install Google Play first!", false);
                                }
                            }
                            break;
                    }
                }
            };
            d.setCancelable(true);
            d.setMessage(message);
            // The positive "continue anyway" button only closes the dialog and keeps the menu
            // usable.
            d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.gps_continue_anyway_button), listener);
            if (button != null) {
                d.setButton(DialogInterface.BUTTON_NEGATIVE, button, listener);
            }
            d.show();
        }
    }

    @Override
    public void onSettingsInstalled(File file) {
        // After a successful install the file is deleted so the next scanForSettings does not
        // import it again; if deletion fails, that is only logged.
        ToastUtil.showToast(this, "Settings successfully loaded from file", Toast.LENGTH_LONG);

        boolean deleted = file.delete();
        if (!deleted) {
            Log.w(t, "Settings file " + file.getAbsolutePath() + " could not be deleted, it will be imported again.");
        }
    }

    @Override
    public void onSettingsFailed(File file) {
        ToastUtil.showToast(this, this.getString(R.string.error_installing_settings_file), Toast.LENGTH_LONG);
    }

    /**
     * Called when a workspace activation broadcast arrives: the submissions observer and screen
     * are rebuilt for the new workspace. A failure shows an exiting error dialog and skips the
     * default phone app check.
     */
    private void refreshActiveWorkspace() {
        try {
            initializeMainButtons();
            refreshScreen();
        } catch (Exception e) {
            createErrorDialog(e.getMessage(), EXIT);
            return;
        }

        Collect.getDefaultPhoneAppManagerInstance()
                .needToSwitchTheDefaultPhoneApp(UserIntention.ACTIVATE_APP, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Everything shown on the main screen is recomputed on every resume, since settings or
        // workspaces may have changed while another screen was open.
        refreshScreen();
    }

    private void refreshScreen() {
        SharedPreferences adminPreferences = Collect.getWorkspaceAdminSettings();

        boolean isAutoSendReceiveEnabled = Collect.isAutoSendReceiveEnabled();

        // The send/receive menu items follow the automatic send/receive setting; when it is on,
        // the queue is also asked for its current status.
        updateQueueButtonsVisibility(isAutoSendReceiveEnabled);

        if (isAutoSendReceiveEnabled) {
            Collect.pingQueueForStatus(this);
        }
        // Starts the hourly update checks when automatic updates are set, or stops them.
        FormUpdateUtils.checkFeatureState(false, 0);

        // Manage cases is hidden unless its admin key is true (default false); the other buttons
        // are shown unless their key is false (default true).
        if (!adminPreferences.getBoolean(AdminPreferencesActivity.KEY_MANAGE_CASES, false)) {
            mManageCasesButton.setVisibility(View.GONE);
            mManageCasesSpacer.setVisibility(View.GONE);
        } else {
            mManageCasesButton.setVisibility(View.VISIBLE);
            mManageCasesSpacer.setVisibility(View.VISIBLE);
        }

        if (!adminPreferences.getBoolean(AdminPreferencesActivity.KEY_FILL_BLANK_FORM, true)) {
            mEnterDataButton.setVisibility(View.GONE);
            mEnterDataSpacer.setVisibility(View.GONE);
        } else {
            mEnterDataButton.setVisibility(View.VISIBLE);
            mEnterDataSpacer.setVisibility(View.VISIBLE);
        }

        if (!adminPreferences.getBoolean(AdminPreferencesActivity.KEY_EDIT_SAVED, true)) {
            mReviewDataButton.setVisibility(View.GONE);
            mReviewSpacer.setVisibility(View.GONE);
        } else {
            mReviewDataButton.setVisibility(View.VISIBLE);
            mReviewSpacer.setVisibility(View.VISIBLE);
        }

        if (!adminPreferences.getBoolean(AdminPreferencesActivity.KEY_SEND_FINALIZED, true)) {
            mSendDataButton.setVisibility(View.GONE);
        } else {
            mSendDataButton.setVisibility(View.VISIBLE);
        }

        if (!adminPreferences.getBoolean(AdminPreferencesActivity.KEY_GET_BLANK, true)) {
            mGetFormsButton.setVisibility(View.GONE);
            mGetFormsSpacer.setVisibility(View.GONE);
        } else {
            mGetFormsButton.setVisibility(View.VISIBLE);
            mGetFormsSpacer.setVisibility(View.VISIBLE);
        }

        if (!adminPreferences.getBoolean(AdminPreferencesActivity.KEY_DELETE_SAVED, true)) {
            mManageFilesButton.setVisibility(View.GONE);
        } else {
            mManageFilesButton.setVisibility(View.VISIBLE);
        }

        // The SD warning depends on the FLAG_EXTERNAL_STORAGE bit of the app's flags; if the
        // package lookup fails, the error is logged and the warning stays hidden.
        String appName = this.getPackageName();
        boolean isInstalledOnSdCard = false;
        try {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(appName, 0);
            isInstalledOnSdCard = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        } catch (Exception e) {
            Log.e(t, e.getMessage(), e);
        }
        sdWarningView.setVisibility(isInstalledOnSdCard ? View.VISIBLE : View.GONE);

        // The note about blocked notifications is shown only while notifications for this app are
        // turned off.
        final boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        suppressedNotificationsNoteView.setVisibility(areNotificationsEnabled ? View.GONE : View.VISIBLE);

        updateButtons();
        // the options menu too follows the settings, which may have changed since it was prepared
        invalidateOptionsMenu();

        FormUpdateUtils.checkDownloadedUpdates();
        // Registered here on every resume and unregistered in onPause, so the IP receiver only
        // runs while the screen is in front.
        registerIPListener();
        verifyLocationService();

        final String activeWorkspaceId = Collect.getCurrentWorkspaceId();
        // The unconfigured-device check runs once per workspace: the workspace is marked as
        // checked right after, so later resumes skip it.
        boolean isNewWorkspace = !Collect.getInstance().getWorkspaceManager().isAlreadyCheckedUnconfigured(activeWorkspaceId);
        if (isNewWorkspace) {
            checkForUnconfiguredDevice();
            Collect.getInstance().getWorkspaceManager().markAsCheckedUnconfigured(activeWorkspaceId);
        }
        updateDrawerContent();
        // Runs last, after the drawer is rebuilt, so the note is based on the settings of the
        // workspace that is active now.
        showOfflinePublishingDisabledNote();
    }

    /*
     * TorlaTro: Returns false if no admin password set.
     */
    public static boolean isAdminPasswordSet() {
        // The password counts as set when the stored value is not empty; a missing key reads as ""
        // and counts as not set.
        String pw = Collect.getWorkspaceAdminSettings().getString(AdminPreferencesActivity.KEY_ADMIN_PW, "");
        return !"".equalsIgnoreCase(pw);
    }

    /*
     * TorlaTro: Opens AdminPreferencesActivity directly if no admin password is set,
     * otherwise asks for the admin password first.
     */
    public static boolean tryToOpenAdminSettings(Activity activity) {
        // Returns true when the admin screen was opened directly (no password set), false when the
        // password dialog was shown and opening has to wait for the correct password. An
        // entry-point activity that asks for it is finished after a direct open.
        if (!MainMenuActivity.isAdminPasswordSet()) {
            activity.startActivity(new Intent(activity, AdminPreferencesActivity.class));
            if (activity instanceof AdminSettingsEntryPointActivity && ((AdminSettingsEntryPointActivity) activity).shouldCloseAfterEntry()) {
                activity.finish();
            }
            return true;
        } else {
            // TorlaTro: check the admin password
            MainMenuActivity.showAdminAccessPasswordDialog(activity);
            Collect.getInstance().getActivityLogger().logAction(activity, "createAdminPasswordDialog", "show");
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tracked dialog is dismissed when the screen leaves the foreground, and the IP
        // receiver registered in refreshScreen is removed.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Collect.getInstance().getActivityLogger().logOnStart(this);

        // Settings files are installed before the buttons are built so their counts and visibility
        // reflect the new settings. On failure an exiting error dialog is shown, and the phone
        // listener and phone app check are skipped.
        try {
            scanForSettings();
            initializeMainButtons();
        } catch (Exception e) {
            createErrorDialog(e.getMessage(), EXIT);
            return;
        }

        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The call-state listener is started at most once and only with READ_PHONE_STATE granted;
        // without it, no call events reach onCallStateListener.
        if (sctoPhoneListener == null && ContextCompat.checkSelfPermission(MainMenuActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            sctoPhoneListener = new SCTOPhoneListener(this);
            tm.listen(sctoPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        Collect.getDefaultPhoneAppManagerInstance()
                .needToSwitchTheDefaultPhoneApp(UserIntention.ACTIVATE_APP, this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the default phone app manager is asked
        // whether to switch apps on exit, and the activity only closes when no switch was
        // requested.
        final DrawerLayout drawer = findViewById(R.id.my_drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Check whether the default phone app needs to be switched before exiting.
            final DefaultPhoneAppSwitchResult switchResult = Collect.getDefaultPhoneAppManagerInstance()
                    .needToSwitchTheDefaultPhoneApp(UserIntention.EXIT_APP, this);
            if (switchResult != DefaultPhoneAppSwitchResult.SWITCH_REQUESTED) {
                // No switch was requested. Proceed with closing.
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The default phone app manager gets the first look at every result; when it handles the
        // result, nothing else here runs.
        final boolean resultWasHandled = Collect.getDefaultPhoneAppManagerInstance()
                .handleDefaultPhoneAppSwitchResult(requestCode, resultCode, this);
        if (resultWasHandled) {
            return;
        }

        switch (requestCode) {
            // After a workspace was added successfully the drawer is rebuilt; cancelled adds
            // change nothing.
            case AddWorkspaceActivity.ACTIVITY_REQUEST_CODE: // add workspace
                if (resultCode == Activity.RESULT_OK) {
                    updateDrawerContent();
                }
                break;
        }

    }

    @Override
    public void onCallStateListener(int state, String incomingNumber) {
        // Idle logs code 4 to an open form and clears the ongoing call. Off-hook is ignored when a
        // call is already in progress and a form is open; otherwise the call is marked ongoing and
        // code 3 is logged to an open form.
        FormController formController = Collect.getInstance().getFormController();

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (formController != null) {
                    PhoneCallUtils.addLogEntry(formController, 4);
                }
                PhoneCallManager.setOnGoingCallByEvent(false, incomingNumber);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                // skip if a call is already in progress while a form is open
                if (PhoneCallManager.isCallInProgress() && formController != null) {
                    return;
                }

                PhoneCallManager.setOnGoingCallByEvent(true, incomingNumber);
                if (formController != null) {
                    PhoneCallUtils.addLogEntry(formController, 3);
                }
                break;
        }
    }


    @Override
    protected void onStop() {
        // Dialogs opened by the settings installer are closed when the activity stops.
        Collect.getInstance().getActivityLogger().logOnStop(this);
        this.settingsFileInstaller.dismissDialogs();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each registration made in onCreate or onStart is undone here once, guarded by its flag
        // or null check; the content observer is unregistered as well and the phone listener is
        // detached with LISTEN_NONE.
        if (updateReceiverRegistered && updateReceiver != null) {
            unregisterReceiver(updateReceiver);
            updateReceiverRegistered = false;
        }
        if (networkListenerRegistered && networkListener != null) {
            unregisterReceiver(networkListener);
            networkListenerRegistered = false;
        }
        if (formPackagesObserverRegistered && formPackagesObserver != null) {
            formPackagesObserver.stopWatching();
            formPackagesObserverRegistered = false;
        }
        getContentResolver().unregisterContentObserver(mContentObserver);
        if (sctoPhoneListener != null) {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(sctoPhoneListener, PhoneStateListener.LISTEN_NONE);
            sctoPhoneListener = null;
        }
        // Called just before super.onDestroy, after all listeners of this activity are removed.
        Collect.getInstance().getWorkspaceManager().onNewWorkspacesLifecycle();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Collect.getInstance().getActivityLogger().logAction(this, "onCreateOptionsMenu", "show");
        super.onCreateOptionsMenu(menu);

        // Negative counts are clamped to 0 before being shown on the badge, which starts in the
        // UNKNOWN status colour.
        int pendingSubmissionsCount = Math.max(Collect.getCurrentWorkspace().getUnsentFinalizedSubmissionsCount(), 0);
        queueMenu = menu
                .add(0, MENU_QUEUE_COUNT, 0, R.string.sendandreceive_queue_menu_button)
                .setIcon(new BadgeDrawable(String.valueOf(pendingSubmissionsCount), QueueStatus.UNKNOWN.getColor()));
        CompatibilityUtils.setShowAsAction(queueMenu,
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        sendReceiveMenu = menu.add(0, MENU_SEND_RECEIVE, 0,
                R.string.sendandreceive_status_menu_button)
                .setIcon(R.drawable.sr_auto_auto_grey);
        CompatibilityUtils.setShowAsAction(sendReceiveMenu,
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        refreshMenu = menu.add(0, MENU_REFRESH, 0,
                R.string.sendandreceive_refresh_menu_button)
                .setIcon(R.drawable.sr_refresh);
        CompatibilityUtils.setShowAsAction(refreshMenu,
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        // A Queue built from the queue and send/receive items is handed to the application, the
        // connectivity check then sets the send/receive icon, and updateQueueCount applies the
        // final visibility.
        Collect.getInstance().setQueue(new Queue(queueMenu, sendReceiveMenu));
        NetworkReceiver.onConnectivityChanged(getApplicationContext());    // set the sendandreceive menu item
        updateQueueCount();

        CompatibilityUtils.setShowAsAction(
                menu.add(0, MENU_PREFERENCES, 0, R.string.general_preferences).setIcon(
                        R.drawable.ic_menu_preferences),
                MenuItem.SHOW_AS_ACTION_NEVER);
        CompatibilityUtils.setShowAsAction(menu.add(0, MENU_ADMIN, 0, R.string.admin_preferences)
                        .setIcon(R.drawable.ic_menu_login),
                MenuItem.SHOW_AS_ACTION_NEVER);
        CompatibilityUtils.setShowAsAction(
                menu.add(0, MENU_PHONE_APP, 0, R.string.default_phone_app_register_title),
                MenuItem.SHOW_AS_ACTION_NEVER);

        CompatibilityUtils.setShowAsAction(menu.add(0, MENU_RESTORE_DATA, 0, R.string.restore_data)
                        .setIcon(R.drawable.ic_menu_send),
                MenuItem.SHOW_AS_ACTION_NEVER);
        CompatibilityUtils.setShowAsAction(menu.add(0, MENU_RESTORE_ORPHAN_SAVEPOINT, 0, R.string.restore_orphan_savepoints)
                        .setIcon(android.R.drawable.ic_menu_revert),
                MenuItem.SHOW_AS_ACTION_NEVER);

        // The Wi-Fi title depends on discovery and connection state; onMenuOpened sets it again so
        // it is current every time the menu opens.
        wifiMenu = menu.add(0, MENU_LOCAL_WIFI, 0, getWifiMenuText())
                .setIcon(android.R.drawable.ic_menu_send);
        CompatibilityUtils.setShowAsAction(wifiMenu, MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display: restore data follows its admin key, the phone app item is
        // shown only for the ON_DEMAND setting, and local Wi-Fi is hidden for workspaces with no
        // outside access.
        boolean showRestoreData = Collect.getWorkspaceAdminSettings().getBoolean(AdminPreferencesActivity.KEY_RESTORE_DATA, true);
        menu.findItem(MENU_RESTORE_DATA).setVisible(showRestoreData).setEnabled(showRestoreData);

        CollectAsPhoneAppSetting phoneAppSetting = Collect.getDefaultPhoneAppManagerInstance().getCollectAsPhoneAppSetting(this);
        boolean showOnDemand = (phoneAppSetting == CollectAsPhoneAppSetting.ON_DEMAND);
        MenuItem menuItem = menu.findItem(MENU_PHONE_APP);
        menuItem.setVisible(showOnDemand).setEnabled(showOnDemand);

        boolean hideOnStandaloneWorkspace = Collect.getCurrentWorkspace().doesNotAllowAnyOutsideAccess();
        menu.findItem(MENU_LOCAL_WIFI).setVisible(!hideOnStandaloneWorkspace).setEnabled(!hideOnStandaloneWorkspace);

        return super.onPrepareOptionsMenu(menu);
    }

    protected void updateQueueCount() {
        // The clamped count is pushed to the application's queue badge. The visibility set just
        // below is then replaced by updateQueueButtonsVisibility, which also needs automatic
        // send/receive on: with 2 pending and the setting off, the item ends up hidden.
        int pendingSubmissionsCount = Math.max(Collect.getCurrentWorkspace().getUnsentFinalizedSubmissionsCount(), 0);
        Collect.updateQueueCount(String.valueOf(pendingSubmissionsCount));
        if (queueMenu != null) {
            queueMenu.setVisible(pendingSubmissionsCount > 0);
        }
        updateQueueButtonsVisibility(Collect.isAutoSendReceiveEnabled());
    }

    protected void updateQueueButtonsVisibility(boolean isAutoSendReceiveEnabled) {
        // The queue item needs both the setting and at least one pending submission; the
        // send/receive and refresh items need only the setting.
        int pendingSubmissionsCount = Math.max(Collect.getCurrentWorkspace().getUnsentFinalizedSubmissionsCount(), 0);
        if (queueMenu != null) {
            queueMenu.setVisible(isAutoSendReceiveEnabled && pendingSubmissionsCount > 0);
        }
        if (sendReceiveMenu != null) {
            sendReceiveMenu.setVisible(isAutoSendReceiveEnabled);
        }
        if (refreshMenu != null) {
            refreshMenu.setVisible(isAutoSendReceiveEnabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PREFERENCES:
                Collect.getInstance().getActivityLogger().logAction(this, "onOptionsItemSelected", "MENU_PREFERENCES");
                Intent pref = new Intent(this, PreferencesActivity.class);
                startActivity(pref);
                return true;
            case MENU_ADMIN:
                Collect.getInstance().getActivityLogger().logAction(this, "onOptionsItemSelected", "MENU_ADMIN");
                MainMenuActivity.tryToOpenAdminSettings(this);
                return true;
            case MENU_PHONE_APP:
                Collect.getDefaultPhoneAppManagerInstance().toggleDefaultPhoneAppOnDemand(this);
                return true;
            case MENU_RESTORE_DATA:
                Collect.getInstance().getActivityLogger().logAction(this, "onOptionsItemSelected", "MENU_RESTORE_DATA");
                createRestoreDataDialog();
                return true;
            case MENU_RESTORE_ORPHAN_SAVEPOINT:
                Collect.getInstance().getActivityLogger().logInstanceAction(this, "onOptionsItemSelected", "MENU_RESTORE_ORPHAN_SAVEPOINT");
                // Returns whatever the restore attempt reports, unlike the other items, which
                // always report the click as handled.
                return RecoveryUtils.tryToRestoreSurveys(this);
            case MENU_LOCAL_WIFI:
                Collect.getInstance().getActivityLogger().logInstanceAction(this, "onOptionsItemSelected", "MENU_LOCAL_WIFI");
                onLocalWifi();
                return true;
            // Both the queue badge and the send/receive icon open the same status dialog.
            case MENU_QUEUE_COUNT:
            case MENU_SEND_RECEIVE:
                Collect.getInstance().getActivityLogger().logInstanceAction(this, "onOptionsItemSelected", "MENU_QUEUE_COUNT");
                createSendReceiveStatusDialog();
                return true;
            case MENU_REFRESH:
                Collect.getInstance().getActivityLogger().logInstanceAction(this, "onOptionsItemSelected", "MENU_REFRESH");
                sendAndReceiveNow();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void sendAndReceiveNow() {
        //send and receive
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without a connected network only a toast is shown. Otherwise earlier send/receive errors
        // are cleared, the progress dialog is shown and a single update run is started with this
        // activity as its FormUpdateListener.
        NetworkInfo mNetworkInfo = mgr.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            Collect.updateSendReceiveErrors(null);
            showDialog(PROGRESS_DIALOG);

            FormUpdateUtils.runOnce(this);
        } else {
            ToastUtil.showToast(this, R.string.no_connection, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onFormUpdateCheckProgress(String message) {
        // Only updates the message while the progress dialog exists; before showDialog ever ran
        // there is nothing to update.
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(message);
        }
    }

    @Override
    public void onFormUpdateCheckComplete() {
        // After the update check, a running sender blocks a second upload. Otherwise all instances
        // with status "complete" or "submissionFailed" are collected, e.g. three matching rows
        // give a three-element id array, and passed to the uploader; with no rows nothing opens.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (NetworkReceiver.isRunning()) {
            createErrorDialog(getString(R.string.sending_already_running), DO_NOT_EXIT);
        } else {
            Cursor c = null;
            try {
                final String selection = "status=? or status=?";
                final String[] selectionArgs = {"complete", "submissionFailed"};
                String[] fields = {"_id"};
                c = getContentResolver().query(InstanceProviderAPI.CONTENT_URI, fields, selection, selectionArgs, null);
                if (c != null && c.getCount() != 0) {
                    long[] instanceIDs = new long[c.getCount()];
                    // Moving to -1 puts the cursor before the first row so the moveToNext loop
                    // visits every row; the cursor is closed in finally even if the loop throws.
                    c.moveToPosition(-1);
                    int i = 0;
                    while (c.moveToNext()) {
                        instanceIDs[i] = c.getLong(c.getColumnIndex("_id"));
                        i++;
                    }

                    Intent sendFormsIntent = new Intent(this, InstanceUploaderActivity.class);
                    sendFormsIntent.putExtra("instances", instanceIDs);
                    startActivity(sendFormsIntent);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Builds the status text from separate lines joined by a blank line: connection status, recent
     * errors only when the queue reports errors, the clamped unsent count, and the auto-send and
     * auto-update settings.
     */
    private void createSendReceiveStatusDialog() {
        //create a send and receive status dialog
        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setTitle(getString(R.string.status_dialog_title));

        List<String> lines = new ArrayList<String>();

        QueueStatus queueStatus = Collect.getQueueStatus();
        String statusString = queueStatus.getStatusString(this);
        lines.add(getString(R.string.status_dialog_connection_label) + " " + statusString);

        if (queueStatus.containsErrors()) {
            String mostRecentEvents = Collect.getRecentErrors();
            lines.add(getString(R.string.status_dialog_errors_label) + " " + mostRecentEvents);
        }

        int count = Math.max(Collect.getCurrentWorkspace().getUnsentFinalizedSubmissionsCount(), 0);
        lines.add(getString(R.string.status_dialog_submissions_label) + " " + count);

        lines.add(getString(R.string.status_dialog_auto_send_label) + " " + NetworkReceiver.getAutoSendSetting().getStatusString(this));

        lines.add(getString(R.string.status_dialog_auto_update_label) + " " + FormUpdateUtils.getFormUpdateSetting().getStatusString(this));

        mAlertDialog.setMessage(StringUtils.join(lines, "\n\n"));

        DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    // The positive button starts an immediate send/receive; the negative OK button
                    // only closes the dialog.
                    case DialogInterface.BUTTON_POSITIVE:
                        sendAndReceiveNow();
                        break;
                }
            }
        };
        mAlertDialog.setCancelable(false);
        mAlertDialog.setButton(getString(R.string.status_dialog_button_label), quitListener);
        mAlertDialog.setButton2(getString(android.R.string.ok), quitListener);

        mAlertDialog.show();
    }

    /**
     * Create a dialog presenting a message confirming that the user wants to restore
     * all of the backed up forms.
     */
    private void createRestoreDataDialog() {
        // Three checks come before the confirmation: backup must be enabled (days above 0), the
        // backup settings must be readable, and at least one form must be backed up. Each failed
        // check shows its own non-exiting dialog and returns.
        Collect.getInstance().getActivityLogger().logAction(this, "createRestoreDataDialog", "show");

        int numberOfDaysToBackup = 0;

        // Determine the number of days to back up
        try {
            numberOfDaysToBackup = BackupUtils.getDaysToBackup(Collect.getInstance().getBaseContext());

            // Check whether the backup feature is activated
            if (numberOfDaysToBackup <= 0) {
                // The backup feature is not activated --> show notification message
                String message = getString(R.string.backup_not_activated);
                createErrorDialog(message, DO_NOT_EXIT);
                return;
            }
        } catch (BackupException e) {
            String message = getString(R.string.backup_settings_error, e.getMessage());
            createErrorDialog(message, DO_NOT_EXIT);
            return;
        }

        int numberOfBackedUpForms = 0;

        // Get the number of backed up forms
        try {
            numberOfBackedUpForms = BackupUtils.getNumberOfBackedUpForms();

            String memoryInformation = "";
            // Only in debug mode, the free internal space is appended to the messages below.
            if (DebugUtils.isInDebugMode(this)) {
                memoryInformation = "\n\n" + "(Free internal space: "+ BackupUtils.getFreeInternalMemoryAsString() + ")";
            }

            // Check whether there are any forms to restore
            if (numberOfBackedUpForms == 0) {
                String message = getString(R.string.restore_data_no_forms_backed_up) + memoryInformation;
                createErrorDialog(message, DO_NOT_EXIT);
                return;
            }

            mAlertDialog = new AlertDialog.Builder(this).create();
            mAlertDialog.setTitle(getString(R.string.restore_data_confirm_title));

            String numberOfBackedUpFormsString = String.valueOf(numberOfBackedUpForms);
            mAlertDialog.setMessage(getString(R.string.restore_data_confirm_message, numberOfBackedUpFormsString) + memoryInformation);

            DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Collect.getInstance().getActivityLogger().logAction(this, "createRestoreDataDialog", "Cancel");
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Collect.getInstance().getActivityLogger().logAction(this, "createRestoreDataDialog", "OK");

                            try {
                                // Any Throwable from the restore is logged and shown as a dialog,
                                // so a failed restore never ends the activity; the success toast
                                // reports the backed-up count shown in the confirmation.
                                RestoreUtils.restoreInstances();
                                ToastUtil.showToast(getBaseContext(), getString(R.string.restore_data_success, numberOfBackedUpFormsString), Toast.LENGTH_LONG);
                            } catch (Throwable t3) {
                                Log.e("SCTO_Backup", t3.getMessage(), t3);
                                createErrorDialog(getString(R.string.restore_data_general_error, t3.getMessage()), DO_NOT_EXIT);
                            }

                            break;
                    }
                }
            };

            mAlertDialog.setCancelable(false);
            mAlertDialog.setButton(getString(R.string.restore_data_button1), dialogYesNoListener);
            mAlertDialog.setButton2(getString(R.string.restore_data_button2), dialogYesNoListener);
            mAlertDialog.show();
        } catch (Throwable t) {
            Log.e("SCTO_Backup", t.getMessage(), t);

            createErrorDialog(getString(R.string.restore_data_number_of_forms_error, t.getMessage()), DO_NOT_EXIT);
        }
    }

    /**
     * The public and private overloads all end in the five-argument version, filling in no title,
     * no dismiss listener and the standard OK label where not given.
     */
    public void createErrorDialog(String errorMsg, boolean shouldExit) {
        createErrorDialog(errorMsg, null, shouldExit, null);
    }

    public void createErrorDialog(String errorMsg, boolean shouldExit, DialogInterface.OnDismissListener listener) {
        createErrorDialog(errorMsg, null, shouldExit, listener);
    }

    private void createErrorDialog(String errorMsg, String theTitle, boolean shouldExit) {
        createErrorDialog(errorMsg, theTitle, shouldExit, null);
    }

    private void createErrorDialog(String errorMsg, String theTitle, boolean shouldExit, DialogInterface.OnDismissListener listener) {
        createErrorDialog(errorMsg, theTitle, shouldExit, listener, getString(R.string.ok));
    }

    /**
     * The dialog cannot be cancelled, so its single button is the only way out; with shouldExit
     * that button also finishes the activity. It replaces mAlertDialog, so onPause dismisses it.
     */
    private void createErrorDialog(String errorMsg, String theTitle, boolean shouldExit, DialogInterface.OnDismissListener listener, String buttonLabel) {
        Collect.getInstance().getActivityLogger().logAction(this, "createErrorDialog", "show");
        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
        if (theTitle != null) {
            mAlertDialog.setTitle(theTitle);
        }
        mAlertDialog.setMessage(errorMsg);
        DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Collect.getInstance().getActivityLogger().logAction(this, "createErrorDialog", shouldExit ? "exitApplication" : "OK");
                        if (shouldExit) {
                            finish();
                        }
                        break;
                }
            }
        };
        mAlertDialog.setCancelable(false);
        mAlertDialog.setButton(buttonLabel, errorListener);

        if (listener != null) {
            mAlertDialog.setOnDismissListener(listener);
        }

        mAlertDialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG:
                Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.PROGRESS_DIALOG", "show");
                mProgressDialog = new ProgressDialog(this);
                DialogInterface.OnClickListener loadingButtonListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.PROGRESS_DIALOG", "OK");
                                dialog.dismiss();
                            }
                        };
                mProgressDialog.setTitle(getString(R.string.refresh_dialog_title));
                mProgressDialog.setMessage(getString(R.string.please_wait));
                mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setButton(getString(R.string.refresh_dialog_hide_button_label), loadingButtonListener);

                return mProgressDialog;
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The dialog built for an id is reused on later showDialog calls, so the message is reset
        // here to "please wait", replacing any progress text left from the last run.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case PROGRESS_DIALOG:
                ((AlertDialog) dialog).setMessage(getString(R.string.please_wait));
                break;
        }
    }

    /**
     * Defaults the close-after-entry flag from the activity when it is an entry point, opens
     * AdminPreferencesActivity on a correct password and does nothing extra on a wrong one.
     */
    public static AlertDialog showAdminAccessPasswordDialog(final Activity activity) {
        return showAdminAccessPasswordDialog(
                activity, (activity instanceof AdminSettingsEntryPointActivity && ((AdminSettingsEntryPointActivity) activity).shouldCloseAfterEntry()),
                new Runnable() {

                    @Override
                    public void run() {
                        // open the admin settings
                        Intent i = new Intent(activity, AdminPreferencesActivity.class);
                        activity.startActivity(i);
                    }
                }, null);
    }

    public static AlertDialog showAdminAccessPasswordDialog(final Activity activity, final boolean shouldCloseAfterEntry, final Runnable onPasswordOKCallback,
                                                            final Runnable onWrongPasswordCallback) {
        // The password is compared with the stored admin password of the current workspace at the
        // moment OK is pressed. An exact match runs the success callback, clears the field and
        // closes the dialog; a mismatch shows a toast and runs the optional wrong-password
        // callback.
        final SharedPreferences mAdminPreferences = Collect.getWorkspaceAdminSettings();

        AlertDialog adminPasswordDialog;
        adminPasswordDialog = new AlertDialog.Builder(activity).create();
        adminPasswordDialog.setTitle(activity.getString(R.string.enter_admin_password));

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // The numbers are the padding, in pixels, around the password field inside the dialog.
        adminPasswordDialog.setView(input, 20, 10, 20, 10);

        adminPasswordDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                String entered = input.getText().toString();
                String expected = mAdminPreferences.getString(AdminPreferencesActivity.KEY_ADMIN_PW, "");
                if (expected.compareTo(entered) == 0) {
                    // correct
                    onPasswordOKCallback.run();
                    input.setText("");
                    adminPasswordDialog.dismiss();
                } else {
                    ToastUtil.showToast(activity, activity.getString(R.string.admin_password_incorrect), Toast.LENGTH_SHORT);
                    Collect.getInstance().getActivityLogger().logAction(this, "adminPasswordDialog", "PASSWORD_INCORRECT");
                    if (onWrongPasswordCallback != null) {
                        onWrongPasswordCallback.run();
                    }
                }
            }
        });
        adminPasswordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Collect.getInstance().getActivityLogger().logAction(this, "adminPasswordDialog", "cancel");
                input.setText("");
            }
        });

        // Asks for the keyboard to be shown as soon as the dialog appears, so the password can be
        // typed at once.
        adminPasswordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        adminPasswordDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // On any dismissal, when asked to, the calling activity is finished, but only if
                // it is not already finishing.
                if (shouldCloseAfterEntry && !activity.isFinishing()) {
                    // finish IFF the activity is still around to have a
                    // finish() call on...
                    activity.finish();
                }
            }
        });

        adminPasswordDialog.show();
        return adminPasswordDialog;
    }

    /**
     * Update the button text and display for button changes.
     */
    private void updateButtons() {

        // Example: 2 updates and 0 packages show "update forms (2)", hide the packages button, and
        // keep the install spacer visible because the total is above zero.
        int formUpdatesAvailableCount = FormUpdateUtils.getUpdateList().size();
        mInstallFormUpdatesButton.setVisibility(formUpdatesAvailableCount > 0 ? View.VISIBLE : View.GONE);
        if (formUpdatesAvailableCount > 0) {
            mInstallFormUpdatesButton
                    .setText(getString(R.string.update_forms_button, String.valueOf(formUpdatesAvailableCount)));
        }

        int formPackagesAvailableCount = (formPackagesObserver != null) ? formPackagesObserver.getAvailablePackagesCount() : 0;
        mInstallFormPackagesButton.setVisibility((formPackagesAvailableCount > 0) ? View.VISIBLE : View.GONE);
        if (formPackagesAvailableCount > 0) {
            mInstallFormPackagesButton.setText(getString(R.string.form_packages_button, String.valueOf(formPackagesAvailableCount)));
        }

        mInstallFormsSpacer.setVisibility((formUpdatesAvailableCount + formPackagesAvailableCount > 0) ? View.VISIBLE : View.GONE);

        // Negative counts are clamped to zero; zero picks the "empty" labels, otherwise the counts
        // go into the send and review labels. updateQueueCount keeps the menu badge in step with
        // the send button.
        int unsentFinalizedSubmissionsCount = Math.max(Collect.getCurrentWorkspace().getUnsentFinalizedSubmissionsCount(), 0);
        if (unsentFinalizedSubmissionsCount > 0) {
            mSendDataButton.setText(getString(R.string.send_data_button, String.valueOf(unsentFinalizedSubmissionsCount)));
        } else {
            mSendDataButton.setText(getString(R.string.send_data_button_empty));
        }
        updateQueueCount();

        int notFinalizedSubmissionsCount = Math.max(Collect.getCurrentWorkspace().getNotFinalizedSubmissionsCount(), 0);
        if (notFinalizedSubmissionsCount > 0) {
            mReviewDataButton.setText(getString(R.string.review_data_button, String.valueOf(notFinalizedSubmissionsCount)));
        } else {
            mReviewDataButton.setText(getString(R.string.review_data_button_empty));
        }
    }

    /**
     * @see android.app.Activity#onMenuOpened(int, android.view.Menu)
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The Wi-Fi title is refreshed each time the menu opens, since discovery may have started
        // or a host may have been found since the menu was built.
        wifiMenu.setTitle(getString(getWifiMenuText()));

        return super.onMenuOpened(featureId, menu);
    }

    /**
     * get the current wifi menu item text based on connectivity
     */
    private int getWifiMenuText() {
        // A running discovery always offers cancel; otherwise disconnect is offered when a host is
        // stored and connect when none is.
        if (mDiscoveryTask != null) {
            return R.string.local_wifi_cancel_button;
        } else {
            boolean connected = Collect.getInstance().getHostBean() != null;
            return connected ? R.string.local_wifi_menu_disconnect_text : R.string.local_wifi_menu_connect_text;
        }
    }

    /**
     * handles the wifi action menu item click
     */
    private void onLocalWifi() {
        // Workspaces with no outside access get an explanation instead. Otherwise a running
        // discovery is cancelled, a stored host leads to a disconnect confirmation, and with
        // neither, discovery is offered.
        final boolean hideOnStandaloneWorkspace = Collect.getCurrentWorkspace().doesNotAllowAnyOutsideAccess();
        if (hideOnStandaloneWorkspace) {
            createErrorDialog(getString(R.string.workspaces_disallowed_local_wifi), DO_NOT_EXIT);
            return;
        }

        if (mDiscoveryTask != null) {
            //we are busy so allow to cancel
            cancelDiscovery(false);
        } else if (Collect.getInstance().getHostBean() != null) {
            // creating dialog to ask if you want to disconnect
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.local_wifi_disconnect_confirm_title));
            alertDialog.setMessage(getString(R.string.local_wifi_disconnect_confirm_message));

            DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            //do nothing
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            //disconnect
                            alertDialog.dismiss();
                            // Yes disconnects; both answers end by dismissing the dialog.
                            disconnectFromWifi();
                    }
                    alertDialog.dismiss();
                }
            };

            //show dialog
            alertDialog.setCancelable(false);
            alertDialog.setButton(getString(android.R.string.yes), dialogYesNoListener);
            alertDialog.setButton2(getString(android.R.string.no), dialogYesNoListener);
            alertDialog.show();
        } else {
            //creating dialog to ask if you want to connect
            startDiscovering();
        }
    }

    /**
     * When automatic sending over Wi-Fi is on, a warning is appended to the message, because a
     * found host may then receive data automatically.
     */
    private void startDiscovering() {
        //creating dialog to ask if you want to connect
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.local_wifi_connect_confirm_title));
        String send = getString(R.string.local_wifi_connect_confirm_message);
        SharedPreferences sharedPreferences = Collect.getWorkspaceGeneralSettings();
        boolean autosend = sharedPreferences.getBoolean("autosend_wifi", false);

        if (autosend) {
            send += " (" + getString(R.string.local_wifi_connect_confirm_message_warning) + ")";
        }

        alertDialog.setMessage(send);

        DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        //do nothing
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        //start discovering
                        alertDialog.dismiss();
                        // Uses the address range that the connectivity receiver computed last, and
                        // clears any stored host so getWifiMenuText shows cancel while the task
                        // runs. The bar's maximum is the task's size.
                        mDiscoveryTask = new DefaultDiscovery(MainMenuActivity.this);
                        mDiscoveryTask.setNetwork(network_ip, network_start, network_end);
                        mDiscoveryTask.execute();

                        launchBarDialog(mDiscoveryTask.getSize());
                        Collect.getInstance().setHostBean(null);
                        break;
                }
                alertDialog.dismiss();
            }
        };

        //show dialog
        alertDialog.setCancelable(false);
        alertDialog.setButton(getString(android.R.string.yes), dialogYesNoListener);
        alertDialog.setButton2(getString(android.R.string.no), dialogYesNoListener);
        alertDialog.show();
    }

    /**
     * The horizontal bar runs from 0 to max, and addHost advances it by one per call; cancel
     * closes the bar and stops discovery without a failure dialog.
     */
    public void launchBarDialog(int max) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.local_wifi_connecting_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(max);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        progressDialog.dismiss();
                        cancelDiscovery(false);
                        break;
                }

            }
        };

        progressDialog.setCancelable(false);
        progressDialog.setButton(getString(android.R.string.cancel), listener);
        progressDialog.show();
    }

    /**
     * handles disconnect from wifi menu option
     */
    public void disconnectFromWifi() {
        // Clears the stored host, hides the connected note and confirms the disconnect with a
        // non-exiting dialog.
        Collect.getInstance().setHostBean(null);
        localWiFiNoteView.setVisibility(View.GONE);

        String text = getString(R.string.local_wifi_disconnect_confirmed_message);
        createErrorDialog(text, DO_NOT_EXIT);
    }

    /**
     * Cancel whatever discovery task we are doing
     */
    public void cancelDiscovery(boolean failure) {
        // Stops the task, interrupting it if it is running, and closes the progress bar. Only with
        // failure true, and when no host was stored, is the failure dialog shown; every caller in
        // this class passes false.
        if (mDiscoveryTask != null) {
            mDiscoveryTask.cancel(true);
            mDiscoveryTask = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (failure) {
            if (Collect.getInstance().getHostBean() == null) {
                String text = getString(R.string.local_wifi_failed_message);
                createErrorDialog(text, DO_NOT_EXIT);
            }
        }
    }

    public void addHost(HostBean host) {
        // Each call advances the bar by one step, and a null host stops there. A non-null host is
        // stored, discovery is cancelled, the connected note and dialog are shown, and the
        // connectivity check runs again so the send/receive state reflects the new host.
        progressDialog.incrementProgressBy(1);
        if (host == null) {
            return;
        }
        Collect.getInstance().setHostBean(host);
        cancelDiscovery(false);
        localWiFiNoteView.setVisibility(View.VISIBLE);
        localWiFiNoteView.setText(getString(R.string.local_wifi_connected_note, host.hostname));

        String text = getString(R.string.local_wifi_connected_message);
        createErrorDialog(text, DO_NOT_EXIT);

        NetworkReceiver.onConnectivityChanged(getApplicationContext());
    }

    /**
     * register ip listener
     */
    private void registerIPListener() {
        // Connectivity, Wi-Fi state and supplicant state changes all reach the same receiver,
        // which recomputes the scan range whenever the network changes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * class for observing content changes in the submissions view
     */
    private class MyContentObserver extends ContentObserver {

        public MyContentObserver() {
            // The null Handler means onChange runs on a background thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Every change under the instances URI posts an empty message, and IncomingHandler
            // then calls updateButtons on the main thread.
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Records the exception and shows an error dialog.
     */
    private void handleException(Exception e) {
        // The exception is appended to the errors file and its message is shown in a dialog that
        // leaves the activity open.
        SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);

        createErrorDialog(e.getMessage(), DO_NOT_EXIT);
    }

    /**
     * shows an offline publishing disabled note if the account is not enterprise,
     * datasets have locally published data and the admin setting for this note is enabled.
     */
    private void showOfflinePublishingDisabledNote() {
        // The note is shown only when all three hold: not an enterprise account (default false),
        // the note setting still on (default true), and datasets on the configured server with
        // locally published data. Both settings keys are made per server with
        // createServerSettingKey.
        offlinePublishingDisabledNoteView = findViewById(R.id.offline_publishing_disabled);
        closeOfflinePublishingDisabledNoteView = findViewById(R.id.closeOfflinePublishingNote);

        final boolean isEnterpriseAccount = Collect.getWorkspaceAdminSettings().getBoolean(Collect.getCurrentWorkspace()
                .createServerSettingKey("workspace_server_setting_enterprise_account_enabled"), false);

        boolean showOfflinePublishingDisabledNote = Collect.getWorkspaceAdminSettings().getBoolean(Collect.getCurrentWorkspace()
                .createServerSettingKey("workspace_server_setting_show_offline_publishing_disabled_note"), true);

        final String sourceInfo = Utils.getConfiguredSourceInfo();
        final String serverName = Utils.getServerNameFromServerInfo(sourceInfo);
        final boolean thereAreDatasetsToBePublished = Utils.datasetsHaveLocallyPublishedData(serverName);

        final boolean showNote = !isEnterpriseAccount && thereAreDatasetsToBePublished && showOfflinePublishingDisabledNote;

        offlinePublishingDisabledNoteView.setVisibility(showNote ? View.VISIBLE : View.GONE);
        closeOfflinePublishingDisabledNoteView.setVisibility(showNote ? View.VISIBLE : View.GONE);

        // Closing the note stores false under the same server key in the current workspace's admin
        // settings, so later refreshScreen calls keep it hidden.
        closeOfflinePublishingDisabledNoteView.setOnClickListener((v) -> {
            SharedPreferences.Editor adminEditor = Collect.getCurrentWorkspace().getAdminSettings().edit();
            adminEditor.putBoolean(
                    Collect.getCurrentWorkspace().createServerSettingKey("workspace_server_setting_show_offline_publishing_disabled_note"),
                    false
            );
            adminEditor.apply();

            closeOfflinePublishingDisabledNoteView.setVisibility(View.GONE);
            offlinePublishingDisabledNoteView.setVisibility(View.GONE);
        });
    }

    /**
     * read only access to current net status
     */
    public NetInfo getNet() {
        // Returns the NetInfo object itself, which the connectivity receiver keeps updating.
        return net;
    }

    /**
     * Handles incoming updater, toast and workspace activation broadcast intents
     */
    public class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Form update and package broadcasts refresh the button counts; toast broadcasts show
            // the message with a duration extra defaulting to LENGTH_LONG; workspace activation
            // rebuilds the screen for the new workspace. Any other action is ignored.
            String action = intent.getAction();
            if ("com.torlatro.android.intent.action.form.UPDATE".equals(action)
                    || "com.torlatro.android.intent.action.form.PACKAGE".equals(action)) {
                updateButtons();
            } else if ("com.torlatro.android.intent.action.toast.MESSAGE".equals(action)) {
                String message = intent.getStringExtra("toast_message_content");
                int length = intent.getIntExtra("toast_message_duration", Toast.LENGTH_LONG);
                ToastUtil.showToast(MainMenuActivity.this, message, length);
            } else if ("com.torlatro.android.intent.action.workspace.ACTIVATE".equals(action)) {
                refreshActiveWorkspace();
            }
        }
    }
}
