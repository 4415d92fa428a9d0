package org.velvolor.sportapp;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.velvolor.sportapp.server.ApiServer;

/**
 * Starts the API server of stubs/server on 127.0.0.1 once, before any test (outside Robolectric's
 * sandbox), and points the app at it through the sportapp.server system property.
 */
public class ServerListener extends RunListener {
    static ApiServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    static synchronized void start() throws Exception {
        if (server == null) {
            server = new ApiServer(0);
            System.setProperty("sportapp.server", server.baseUrl());
        }
    }
}
