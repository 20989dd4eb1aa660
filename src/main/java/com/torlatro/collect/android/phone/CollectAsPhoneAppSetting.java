package com.torlatro.collect.android.phone;

/**
 * The admin setting "phone_app_behavior": when the app asks to be the default phone app.
 */
public enum CollectAsPhoneAppSetting {
    NEVER,
    ON_DEMAND,
    ALWAYS
}
