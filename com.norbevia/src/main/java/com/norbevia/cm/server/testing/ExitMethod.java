/*
 * Strategy for ending the process with a status code.
 */
package com.norbevia.cm.server.testing;

public interface ExitMethod {
    public void exit(int exitCode);
}
