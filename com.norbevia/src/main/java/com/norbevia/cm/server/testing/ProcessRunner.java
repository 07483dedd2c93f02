/*
 * Base thread for running an external command. It waits a configurable delay, then starts the
 * command a subclass supplies, with stderr merged into stdout. It streams that output through
 * ProcessOutputEater and exits the JVM with the child's exit code. Any failure while starting or
 * waiting prints the exception and its cause to stderr and exits with 1.
 */
package com.norbevia.cm.server.testing;

import java.io.IOException;

public abstract class ProcessRunner extends Thread {

    /** Length of time to wait in milliseconds before running the test suite. */
    private static final int millisToWait = getMillisToWait();

    private static Integer getMillisToWait() {
        // The delay defaults to 0 ms. A non-numeric value throws while the class is being
        // initialized.
        return Integer.valueOf(System.getProperty("com.norbevia.cm.server.regression.ProcessRunner.millisToWait", "0"));
    }

    public ProcessRunner() {
        super("CM JMeter Benchmark Test Suite Thread");
    }

    @Override
    public void run() {
        try {
            sleep(millisToWait);
        } catch (InterruptedException e1) {
            // Do nothing.
        }

        int returnCode = 0;
        try {
            returnCode = startProcess();
        }
        catch (Exception ex) {
            onError(ex);
        }

        System.exit(returnCode);
    }

    private int startProcess () throws IOException, InterruptedException {

        String[] cmdArray = getCommands();

        ProcessBuilder pb = new ProcessBuilder(cmdArray);
        // Merging stderr lets the single eater thread drain all output, so the child cannot block
        // on a full error pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();

        Thread t = new ProcessOutputEater(p);
        t.start();
        // The output thread is joined so that everything it has read is printed before the exit
        // code is returned.
        int code = p.waitFor();
        t.join();

        return code;
    }

    protected abstract String [] getCommands ();

    private void onError (Exception ex) {

        System.err.println("CM Benchmark Mode FAILED");
        System.err.println("Exception Class: " + ex.getClass().getName());
        System.err.println("Exception Message: " + ex.getMessage());
        System.err.println("Stack Trace:");
        ex.printStackTrace();
        if (null != ex.getCause()) {
            System.err.println("Root Exception: " + ex.getCause().getClass().getName());
            System.err.println("Root Message: " + ex.getCause().getMessage());
            System.err.println("Root Stack Trace:");
            ex.getCause().printStackTrace();
        }

        System.exit(1);
    }
}
