/*
 * Runs the AppStart test class with JUnitCore, prints the stack trace of each failure, and exits
 * with status 0 when every test passes or 1 otherwise.
 */
package com.ellador.lagudianpiesesha;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app: mvn -q test-compile exec:java. It must end with System.exit, as Robolectric's
 * main thread would keep the JVM alive.
 */
public final class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
