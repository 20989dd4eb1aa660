package com.torlatro.collect.local;

import com.torlatro.collect.common.local.HostBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.raltalor.collect.android.activities.MainMenuActivity;

/**
 * Finds the local server: the first host of the range that accepts a connection on port 7968.
 */
public class DefaultDiscovery extends AbstractDiscovery {

    public static final int SERVER_PORT = 7968;

    private static final int TIMEOUT_MILLIS = 500;

    public DefaultDiscovery(MainMenuActivity mainMenu) {
        super(mainMenu);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (long address = start; address <= end && !isCancelled(); address++) {
            String hostIp = ((address >> 24) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 8) & 0xff) + "." + (address & 0xff);
            HostBean host = null;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(hostIp, SERVER_PORT), TIMEOUT_MILLIS);
                host = new HostBean();
                host.ipAddress = hostIp;
                host.hostname = InetAddress.getByName(hostIp).getHostName();
            } catch (IOException e) {
                // nothing answers there
            }
            publishProgress(host);
            if (host != null) {
                break;
            }
        }
        return null;
    }
}
