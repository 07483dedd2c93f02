/*
 * Uses one system property both as the test-mode flag and as the class name of the runner thread.
 * The runner is created on first request and then cached.
 */
package com.norbevia.cm.server.testing;

public class TestSuiteFactory {

    /** The name of the test suite to run. */
    private static final String TEST_SUITE = "com.norbevia.cm.testSuite";
    /** Test Runner that was instantiated to run the regression suite. */
    private static Thread runner = null;

    public static boolean isTestMode() {
        return (System.getProperty(TEST_SUITE) != null);
    }

    public static String getTestSuite_test () {
        return System.getProperty(TEST_SUITE);
    }

    public static void setTestSuite_test (String ts) {
        // A null value removes the property, which turns test mode off.
        if (ts == null)
        	System.getProperties().remove(TEST_SUITE);
        else 
        	System.setProperty(TEST_SUITE,ts);
    }

        public synchronized static Thread getTestRunner() {
        if (runner == null) {
            String testRunnerClass = System.getProperty(TEST_SUITE);
            try {
                Class<?> cls = Class.forName(testRunnerClass);
                // The class must extend Thread and have an accessible no-argument constructor, or
                // the cast or the instantiation throws.
                runner = (Thread)cls.newInstance();
            }
            catch (Throwable e) {
                System.err.println("Unable to initialize Test Runner: " + testRunnerClass);
                dumpInitializationError(e);
                if (e.getCause() != null)
                    dumpInitializationError(e.getCause());
            }
        }
        return runner;
    }

    private static void dumpInitializationError(Throwable e) {
        System.err.println("Test runner initialization error msg: " + e.getMessage());
        System.err.println("Exception Class: " + e.getClass().getName());
        e.printStackTrace();
    }
}
