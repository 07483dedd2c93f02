/*
 * Runs a Java entry point on its own thread. Subclasses name the class and the arguments, run
 * calls main through reflection, and the exit strategy ends the run with 0 on success or 1 on any
 * Throwable.
 */
package com.norbevia.cm.server.testing;

import java.lang.reflect.Method;

/**
 * Invokes the static main method of the class supplied by the implementor
 * with the implementor's arguments, then exits through the exit method.
 */
public abstract class CMJavaRunner extends Thread {

    private ExitMethod exitMethod;

    protected abstract Class<?> getMainClass() throws ClassNotFoundException;

    protected abstract String[] getArguments();

    protected void setExitMethod(ExitMethod exitMethod) {
        if (exitMethod == null)
            this.exitMethod = new SystemExitMethod();
        else
            this.exitMethod = exitMethod;
    }

    public CMJavaRunner() {
        // Passing null makes setExitMethod pick SystemExitMethod, so a runner always has an exit
        // strategy unless a subclass sets another one.
        setExitMethod(null);
    }

    public void run() {
        try {
            // Call main
            Class<?> launcherClass = getMainClass();
            // The class is instantiated before main is called, so it needs an accessible
            // no-argument constructor.
            Object launcher = launcherClass.newInstance();
            Method method = launcherClass.getDeclaredMethod("main", new Class<?>[] { String[].class });
            String[] args = getArguments();
            // Wrapping args in an Object array passes it as the single String[] parameter rather
            // than spreading it as varargs.
            method.invoke(launcher, new Object[] { args });
        }
        catch (Throwable ex) {
            System.err.println("Test suite runner failed: " + ex.toString());
            ex.printStackTrace();
            if (ex.getCause() != null)
                ex.getCause().printStackTrace();
            exitMethod.exit(1);
        }
        exitMethod.exit(0);
    }
}
