package org.raltalor.collect.android.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

/**
 * Device properties by name. "deviceid" is the device's Android id; "ui:deviceid" is the same
 * for display and "uri:deviceid" the same as a URI ("android_id:" prefix). Unknown names give null.
 */
public class PropertyManager {

    private final String androidId;

    @SuppressLint("HardwareIds")
    public PropertyManager(Context context) {
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getSingularProperty(String propertyName) {
        switch (propertyName) {
            case "deviceid":
            case "ui:deviceid":
                return androidId;
            case "uri:deviceid":
                return "android_id:" + androidId;
            default:
                return null;
        }
    }
}
