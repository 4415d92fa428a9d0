package org.velvolor.sportapp;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app under Robolectric (mvn -B -q test-compile exec:exec@run-app), against the API server of stubs/. */
public final class RunApp {
    public static void main(String[] args) throws Exception {
        ServerListener.start();
        System.out.println("app: API server at " + System.getProperty("sportapp.server"));
        Result result = JUnitCore.runClasses(AppRun.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader());
            System.err.println(f.getTrace());
        }
        System.out.println("app run: " + (result.wasSuccessful() ? "OK" : "FAILED") + " in " + result.getRunTime() + " ms");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
