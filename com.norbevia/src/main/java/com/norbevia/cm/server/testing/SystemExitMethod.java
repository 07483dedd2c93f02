/*
 * Default ExitMethod that ends the JVM through System.exit with the given code.
 */
package com.norbevia.cm.server.testing;

public class SystemExitMethod implements ExitMethod {
    public void exit(int exitCode) {
        System.exit(exitCode);
    }
}
