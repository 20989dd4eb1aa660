package com.torlatro.collect.local;

import android.os.AsyncTask;

import com.torlatro.collect.common.local.HostBean;

import java.lang.ref.WeakReference;

import org.raltalor.collect.android.activities.MainMenuActivity;

/**
 * Probes the addresses from start to end (unsigned 32-bit values) one by one. Each probe is
 * reported to the main menu through addHost, with null when nothing answered; the end of the
 * scan is reported through cancelDiscovery(true), which tells the user if nothing was found.
 */
public abstract class AbstractDiscovery extends AsyncTask<Void, HostBean, Void> {

    protected long ip;
    protected long start;
    protected long end;

    private final WeakReference<MainMenuActivity> mainMenu;

    public AbstractDiscovery(MainMenuActivity mainMenu) {
        this.mainMenu = new WeakReference<>(mainMenu);
    }

    public void setNetwork(long ip, long start, long end) {
        this.ip = ip;
        this.start = start;
        this.end = end;
    }

    /**
     * The number of addresses the scan probes.
     */
    public int getSize() {
        return (int) (end - start + 1);
    }

    @Override
    protected void onProgressUpdate(HostBean... hosts) {
        MainMenuActivity activity = mainMenu.get();
        if (activity != null && !isCancelled()) {
            activity.addHost(hosts[0]);
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        MainMenuActivity activity = mainMenu.get();
        if (activity != null) {
            activity.cancelDiscovery(true);
        }
    }
}
