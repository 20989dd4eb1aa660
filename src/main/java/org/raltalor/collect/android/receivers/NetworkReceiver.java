package org.raltalor.collect.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.torlatro.collect.android.utils.AutoSendReceiveSetting;

import org.raltalor.collect.android.application.Collect;

/**
 * Follows connectivity changes for automatic send and receive: each change refreshes the main
 * menu's send/receive status (Collect.updateQueueStatus), unless an automatic send is running.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private static volatile boolean running = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        onConnectivityChanged(context);
    }

    public static void onConnectivityChanged(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Collect.updateQueueStatus(connectivityManager.getActiveNetworkInfo(), running, false);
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
