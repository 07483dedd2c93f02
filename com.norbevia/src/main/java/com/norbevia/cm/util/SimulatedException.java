/*
 * Decides whether to raise a simulated CMException by searching a settings string for an entry
 * "className=counter;", where the counter is static, shared by all instances and reset to 1 by
 * each constructor.
 */
package com.norbevia.cm.util;

public class SimulatedException {
    private static Integer counter = null;

    public SimulatedException() {
        counter = new Integer(1);
    }  // constructor

    public boolean doCreateSimulatedException(String advancedSetting, String className) {
        // With class Foo and counter 2, this looks for "Foo=2;".
        return (advancedSetting.indexOf(className + "=" + counter.toString() + ";") >= 0) ? true: false;
    }

    public void throwNewSimulatedException(String className) throws com.norbevia.cm.server.CMException {
        throw new com.norbevia.cm.server.CMException("Simulated " + className + " Exception"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void incrementCounter() {
        int tempCounter = counter.intValue() + 1;
        counter = new Integer(tempCounter);
    }

}
