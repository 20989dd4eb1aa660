package com.torlatro.collect.android.phone;

/**
 * Outcome of DefaultPhoneAppManager.needToSwitchTheDefaultPhoneApp.
 */
public enum DefaultPhoneAppSwitchResult {
    NO_SWITCH_NEEDED,
    SWITCH_REQUESTED
}
