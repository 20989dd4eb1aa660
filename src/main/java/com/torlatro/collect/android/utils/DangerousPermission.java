/*
 * Catalogs the runtime permissions the app may request. Each entry ties an Android permission id
 * to an explanation string resource, an SDK range and a request order. shouldRequestPermission
 * tests a device SDK level against that range, and a maxSdkVersion of 0 means there is no upper
 * bound. Entries that stop applying after a release use the five-argument constructor. Several
 * entries share request order 4 and the same explanation text.
 */
package com.torlatro.collect.android.utils;

import android.Manifest;
import android.os.Build;

import com.torlatro.collect.android.R;

public enum DangerousPermission {

    /**
     * A minimum of 1 means the lower bound is met on every SDK level.
     */
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, R.string.perm_explanation_text_access_fine_location, 1, 1),
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.perm_explanation_text_access_coarse_location, 1, 2),
    /**
     * The storage entries end at S_V2 and the media entries below start at TIRAMISU, so their SDK
     * ranges never overlap.
     */
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.perm_explanation_text_write_external_data, 4, Build.VERSION_CODES.S_V2, 3),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.perm_explanation_text_read_external_data, 16, Build.VERSION_CODES.S_V2, 4),
    READ_MEDIA_IMAGES(Manifest.permission.READ_MEDIA_IMAGES, R.string.perm_explanation_text_read_external_data, Build.VERSION_CODES.TIRAMISU, 4),
    READ_MEDIA_AUDIO(Manifest.permission.READ_MEDIA_AUDIO, R.string.perm_explanation_text_read_external_data, Build.VERSION_CODES.TIRAMISU, 4),
    READ_MEDIA_VIDEO(Manifest.permission.READ_MEDIA_VIDEO, R.string.perm_explanation_text_read_external_data, Build.VERSION_CODES.TIRAMISU, 4),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO, R.string.perm_explanation_text_record_audio, 1, 5),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE, R.string.perm_explanation_text_read_phone_state, 1, 6),
    READ_PHONE_NUMBERS(Manifest.permission.READ_PHONE_NUMBERS, R.string.perm_explanation_text_read_phone_state, Build.VERSION_CODES.O, 7),
    CALL_PHONE(Manifest.permission.CALL_PHONE, R.string.perm_explanation_text_call_phone, 1, 8),
    POST_NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS, R.string.perm_explanation_post_notifications, Build.VERSION_CODES.TIRAMISU, 9);

    // Identifier within Android API.
    private final String id;
    // Resource id containing message to be displayed to the user to explain why
    // the permission is needed.
    private final int explanationMessageId;

    // App behavior-based properties.
    private final int minSdkVersion;
    private final int maxSdkVersion;
    /**
     * Values are not unique; for example, the storage and media read entries all use 4.
     */
    private final int requestOrder;

    /**
     * Entries without an upper bound pass 0 as maxSdkVersion, and shouldRequestPermission reads 0
     * as unbounded.
     */
    DangerousPermission(String id, int explanationMessageId, int minSdkVersion, int requestOrder) {
        this(id, explanationMessageId, minSdkVersion, 0, requestOrder);
    }

    DangerousPermission(String id, int explanationMessageId, int minSdkVersion, int maxSdkVersion, int requestOrder) {
        this.id = id;
        this.explanationMessageId = explanationMessageId;
        this.minSdkVersion = minSdkVersion;
        this.maxSdkVersion = maxSdkVersion;
        this.requestOrder = requestOrder;
    }

    public int getExplanationMessageId() {
        return explanationMessageId;
    }

    public String getId() {
        return id;
    }

    public int getMaxSdkVersion() {
        return maxSdkVersion;
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public int getRequestOrder() {
        return requestOrder;
    }

    public boolean shouldRequestPermission(int sdkVersion) {
        // Both ends are inclusive. For example, WRITE_EXTERNAL_STORAGE (min 4, max S_V2) gives
        // true at 30 and false at TIRAMISU, while a max of 0 skips the upper check.
        return sdkVersion >= minSdkVersion && (maxSdkVersion == 0 || sdkVersion <= maxSdkVersion);
    }
}
