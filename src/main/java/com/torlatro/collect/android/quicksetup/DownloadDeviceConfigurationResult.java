/*
 * Outcome of a configuration download: a status code plus either an error message, or a role id
 * with an optional bundle. The shorter constructors delegate to the four-argument one and leave
 * their unused fields null.
 */
package com.torlatro.collect.android.quicksetup;

public class DownloadDeviceConfigurationResult {

    private final String roleId;
    private final DeviceConfigurationBundle deviceConfigurationBundle;
    private final String errorMessage;
    /**
     * An HTTP status, 0 for a local failure, or 4171 for the dedicated-workspace case.
     * onPostExecute picks a listener callback from it.
     */
    private final int statusCode;

    public DownloadDeviceConfigurationResult(int statusCode, DeviceConfigurationBundle deviceConfigurationBundle) {
        this(statusCode, null, null, deviceConfigurationBundle);
    }

    /**
     * A null message needs a (String) cast, as the task uses, because the bundle constructor also
     * takes two arguments.
     */
    public DownloadDeviceConfigurationResult(int statusCode, String errorMessage) {
        this(statusCode, errorMessage, null, null);
    }

    public DownloadDeviceConfigurationResult(int statusCode, String roleId, DeviceConfigurationBundle deviceConfigurationBundle) {
        this(statusCode, null, roleId, deviceConfigurationBundle);
    }

    public DownloadDeviceConfigurationResult(int statusCode, String errorMessage, String roleId, DeviceConfigurationBundle deviceConfigurationBundle) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
        this.roleId = roleId;
        this.deviceConfigurationBundle = deviceConfigurationBundle;
    }

    public DeviceConfigurationBundle getDeviceConfigurationBundle() {
        return deviceConfigurationBundle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getRoleId() {
        return roleId;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
