package com.torlatro.collect.android.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.activities.UserConsentActivity;
import com.torlatro.collect.android.utils.TextUtils;

import org.raltalor.collect.android.application.Collect;

/**
 * Whether the app should be the device's default phone app, following the admin setting
 * "phone_app_behavior" (CollectAsPhoneAppSetting, NEVER when unset): ALWAYS asks the system to
 * make it the default when the app is activated, and while the user declines, a dialog that
 * cannot be dismissed asks again; ON_DEMAND leaves it to a menu item; NEVER asks the user, on
 * leaving the app, to choose another phone app in the system's default apps settings. Each
 * request to become the default first asks the user's consent (UserConsentActivity).
 */
public class DefaultPhoneAppManager {

    public static final String KEY_PHONE_APP_BEHAVIOR = "phone_app_behavior";

    private static final int DEFAULT_PHONE_APP_REQUEST_CODE = 0x5afe;
    private static final int USER_CONSENT_REQUEST_CODE = 0x5aff;
    private static final int DEFAULT_APPS_SETTINGS_REQUEST_CODE = 0x5b00;

    /**
     * True from a request until its answer, so that the activity starting again meanwhile asks
     * nothing twice.
     */
    private boolean switchRequested;

    private AlertDialog switchDefaultPhoneAppForcingDialog;

    public CollectAsPhoneAppSetting getCollectAsPhoneAppSetting(Context context) {
        String value = Collect.getWorkspaceAdminSettings().getString(KEY_PHONE_APP_BEHAVIOR, CollectAsPhoneAppSetting.NEVER.name());
        try {
            return CollectAsPhoneAppSetting.valueOf(value);
        } catch (IllegalArgumentException e) {
            return CollectAsPhoneAppSetting.NEVER;
        }
    }

    /**
     * From Android 10 the default phone app is the holder of the dialer role.
     */
    public boolean isCollectDefaultPhoneApp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_DIALER);
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return telecomManager != null && context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    public DefaultPhoneAppSwitchResult needToSwitchTheDefaultPhoneApp(UserIntention userIntention, Activity activity) {
        if (switchRequested) {
            return DefaultPhoneAppSwitchResult.SWITCH_REQUESTED;
        }
        CollectAsPhoneAppSetting setting = getCollectAsPhoneAppSetting(activity);
        if (userIntention == UserIntention.ACTIVATE_APP && setting == CollectAsPhoneAppSetting.ALWAYS
                && !isCollectDefaultPhoneApp(activity)) {
            askUserConsent(activity);
            return DefaultPhoneAppSwitchResult.SWITCH_REQUESTED;
        }
        if (userIntention == UserIntention.EXIT_APP && setting == CollectAsPhoneAppSetting.NEVER
                && isCollectDefaultPhoneApp(activity)) {
            switchRequested = true;
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS), DEFAULT_APPS_SETTINGS_REQUEST_CODE);
            return DefaultPhoneAppSwitchResult.SWITCH_REQUESTED;
        }
        return DefaultPhoneAppSwitchResult.NO_SWITCH_NEEDED;
    }

    /**
     * True when the result is the answer to one of this manager's requests: after the user's
     * consent the system is asked; a refusal under ALWAYS brings the forcing dialog; after the
     * default apps settings, opened on leaving the app, the app is left.
     */
    public boolean handleDefaultPhoneAppSwitchResult(int requestCode, int resultCode, Activity activity) {
        switch (requestCode) {
            case USER_CONSENT_REQUEST_CODE:
                switchRequested = false;
                if (resultCode == Activity.RESULT_OK) {
                    requestToBecomeDefaultPhoneApp(activity);
                } else if (getCollectAsPhoneAppSetting(activity) == CollectAsPhoneAppSetting.ALWAYS) {
                    showSwitchDefaultPhoneAppForcingDialog(activity);
                }
                return true;
            case DEFAULT_PHONE_APP_REQUEST_CODE:
                switchRequested = false;
                if (!isCollectDefaultPhoneApp(activity) && getCollectAsPhoneAppSetting(activity) == CollectAsPhoneAppSetting.ALWAYS) {
                    showSwitchDefaultPhoneAppForcingDialog(activity);
                }
                return true;
            case DEFAULT_APPS_SETTINGS_REQUEST_CODE:
                switchRequested = false;
                activity.finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Asks to become the default phone app or, when it already is, opens the system's default
     * apps settings where another one can be chosen.
     */
    public void toggleDefaultPhoneAppOnDemand(Activity activity) {
        if (isCollectDefaultPhoneApp(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        } else {
            askUserConsent(activity);
        }
    }

    /**
     * Asks the system to make the app the default phone app, as the user has just agreed to, so
     * that it can do what the user intends (such as a field plug-in placing a call).
     */
    public void performSystemRequestToRegisterCollect(Activity activity, UserIntention userIntention) {
        requestToBecomeDefaultPhoneApp(activity);
    }

    public void dismissSwitchDefaultPhoneAppForcingDialog() {
        if (switchDefaultPhoneAppForcingDialog != null && switchDefaultPhoneAppForcingDialog.isShowing()) {
            switchDefaultPhoneAppForcingDialog.dismiss();
        }
        switchDefaultPhoneAppForcingDialog = null;
    }

    private void askUserConsent(Activity activity) {
        switchRequested = true;
        activity.startActivityForResult(new Intent(activity, UserConsentActivity.class), USER_CONSENT_REQUEST_CODE);
    }

    private void requestToBecomeDefaultPhoneApp(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = activity.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_DIALER);
        } else {
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, activity.getPackageName());
        }
        switchRequested = true;
        activity.startActivityForResult(intent, DEFAULT_PHONE_APP_REQUEST_CODE);
    }

    /**
     * Its links (the default apps settings, the admin settings) close it before they open.
     */
    private void showSwitchDefaultPhoneAppForcingDialog(Activity activity) {
        dismissSwitchDefaultPhoneAppForcingDialog();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.default_phone_app_register_title)
                .setMessage(TextUtils.processCustomTags(activity.getString(R.string.default_phone_app_required), activity))
                .setCancelable(false)
                .setPositiveButton(R.string.default_phone_app_set_collect, (d, which) -> askUserConsent(activity))
                .create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        switchDefaultPhoneAppForcingDialog = dialog;
    }
}
