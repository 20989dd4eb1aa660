package org.raltalor.collect.android;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TemporaryFolder;
import org.raltalor.collect.android.utilities.WebUtils;

import server.LocalServer;

/**
 * The local server (stubs/server) of a test: start() serves a copy of its sample data folder on
 * 127.0.0.1:7968, and after the test the server stops and the app lets go of its connections.
 */
public class LocalServerRule extends TemporaryFolder {

    private LocalServer server;

    public LocalServer start() throws Exception {
        File data = newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        server = new LocalServer(data).start(LocalServer.DEFAULT_PORT);
        return server;
    }

    /**
     * The data folder the started server serves.
     */
    public File getData() {
        return server.getData();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
            WebUtils.clearHttpConnectionManager();
        }
        super.after();
    }
}
