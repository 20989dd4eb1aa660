package com.torlatro.collect.android.phone;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telecom.TelecomManager;

import org.raltalor.collect.android.application.Collect;

/**
 * Whether the app should be the device's default phone app, following the admin setting
 * "phone_app_behavior" (CollectAsPhoneAppSetting, NEVER when unset): ALWAYS asks the system to
 * make it the default when the app is activated; ON_DEMAND leaves it to a menu item.
 */
public class DefaultPhoneAppManager {

    public static final String KEY_PHONE_APP_BEHAVIOR = "phone_app_behavior";

    private static final int DEFAULT_PHONE_APP_REQUEST_CODE = 0x5afe;

    public CollectAsPhoneAppSetting getCollectAsPhoneAppSetting(Context context) {
        String value = Collect.getWorkspaceAdminSettings().getString(KEY_PHONE_APP_BEHAVIOR, CollectAsPhoneAppSetting.NEVER.name());
        try {
            return CollectAsPhoneAppSetting.valueOf(value);
        } catch (IllegalArgumentException e) {
            return CollectAsPhoneAppSetting.NEVER;
        }
    }

    public boolean isCollectDefaultPhoneApp(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return telecomManager != null && context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    public DefaultPhoneAppSwitchResult needToSwitchTheDefaultPhoneApp(UserIntention userIntention, Activity activity) {
        if (userIntention == UserIntention.ACTIVATE_APP
                && getCollectAsPhoneAppSetting(activity) == CollectAsPhoneAppSetting.ALWAYS
                && !isCollectDefaultPhoneApp(activity)) {
            requestToBecomeDefaultPhoneApp(activity);
            return DefaultPhoneAppSwitchResult.SWITCH_REQUESTED;
        }
        return DefaultPhoneAppSwitchResult.NO_SWITCH_NEEDED;
    }

    /**
     * True when the result is the answer to this manager's request.
     */
    public boolean handleDefaultPhoneAppSwitchResult(int requestCode, int resultCode, Activity activity) {
        return requestCode == DEFAULT_PHONE_APP_REQUEST_CODE;
    }

    /**
     * Asks to become the default phone app or, when it already is, opens the system's default
     * apps settings where another one can be chosen.
     */
    public void toggleDefaultPhoneAppOnDemand(Activity activity) {
        if (isCollectDefaultPhoneApp(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        } else {
            requestToBecomeDefaultPhoneApp(activity);
        }
    }

    private void requestToBecomeDefaultPhoneApp(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = activity.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_DIALER);
        } else {
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, activity.getPackageName());
        }
        activity.startActivityForResult(intent, DEFAULT_PHONE_APP_REQUEST_CODE);
    }
}
