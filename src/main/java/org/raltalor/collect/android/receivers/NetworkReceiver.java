package org.raltalor.collect.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.utils.AutoSendReceiveSetting;
import com.torlatro.collect.util.NotificationUtils;
import com.torlatro.collect.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Follows connectivity changes for automatic send and receive, while it is on
 * (Collect.isAutoSendReceiveEnabled). When the network now connected is one that automatic sending
 * is set for (getAutoSendSetting), the finalized forms are sent in the background with the
 * credentials of the general settings; what fails becomes the send/receive errors of the main
 * menu's status, and a request for credentials its authentication error. Each change also
 * refreshes that status (Collect.updateQueueStatus), which waits while sending runs.
 */
public class NetworkReceiver extends BroadcastReceiver implements InstanceUploaderListener {

    private static volatile boolean running = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        onConnectivityChanged(context);
    }

    public static void onConnectivityChanged(Context context) {
        if (!Collect.isAutoSendReceiveEnabled()) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (!running && networkInfo != null && networkInfo.isConnected() && sendsAutomaticallyOver(networkInfo)) {
            uploadFinalizedForms();
        }
        Collect.updateQueueStatus(networkInfo, running, false);
    }

    private static boolean sendsAutomaticallyOver(NetworkInfo networkInfo) {
        AutoSendReceiveSetting setting = getAutoSendSetting();
        boolean wifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        return setting == AutoSendReceiveSetting.BOTH || setting == (wifi ? AutoSendReceiveSetting.VIA_WIFI : AutoSendReceiveSetting.VIA_DATA);
    }

    private static void uploadFinalizedForms() {
        List<Long> instanceIds = new ArrayList<>();
        try (Cursor c = Collect.getInstance().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, new String[]{"_id"},
                "status=? or status=?", new String[]{"complete", "submissionFailed"}, null)) {
            while (c != null && c.moveToNext()) {
                instanceIds.add(c.getLong(0));
            }
        }
        if (instanceIds.isEmpty()) {
            return;
        }
        running = true;
        SharedPreferences settings = Collect.getWorkspaceGeneralSettings();
        WebUtils.addCredentials(settings.getString("username", null), settings.getString("password", null),
                Uri.parse(Utils.createClientUrl(settings, Collect.getInstance())).getHost());
        InstanceUploaderTask task = new InstanceUploaderTask();
        task.setUploaderListener(new NetworkReceiver());
        task.execute(instanceIds.toArray(new Long[0]));
    }

    @Override
    public void authRequest(Uri url, HashMap<String, String> doneSoFar, String message) {
        running = false;
        Collect.updateQueueAuthError(message);
        NotificationUtils.notifyAboutWrongCredentials();
    }

    @Override
    public void uploadingComplete(InstanceUploaderTask.Outcome result) {
        running = false;
        List<String> errors = new ArrayList<>();
        for (String message : result.results.values()) {
            if (!Collect.getInstance().getString(R.string.success).equals(message)) {
                errors.add(message);
            }
        }
        Collect.updateSendReceiveErrors(errors);
    }

    @Override
    public void progressUpdate(int progress, int total) {
    }

    /**
     * Whether an automatic send of finalized forms is under way.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * The general settings "autosend_wifi" and "autosend_network".
     */
    public static AutoSendReceiveSetting getAutoSendSetting() {
        SharedPreferences settings = Collect.getWorkspaceGeneralSettings();
        boolean viaWifi = settings.getBoolean("autosend_wifi", false);
        boolean viaData = settings.getBoolean("autosend_network", false);
        if (viaWifi && viaData) {
            return AutoSendReceiveSetting.BOTH;
        } else if (viaWifi) {
            return AutoSendReceiveSetting.VIA_WIFI;
        } else if (viaData) {
            return AutoSendReceiveSetting.VIA_DATA;
        }
        return AutoSendReceiveSetting.NONE;
    }
}
