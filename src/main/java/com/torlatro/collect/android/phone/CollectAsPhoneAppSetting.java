package com.torlatro.collect.android.phone;

/**
 * The admin setting "use_collect_as_phone_app": when the app asks to be the default phone app.
 */
public enum CollectAsPhoneAppSetting {
    NEVER,
    ON_DEMAND,
    ALWAYS
}
