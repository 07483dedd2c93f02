/*
 * Declares the single operation an asynchronous request performs, which may throw.
 */
package com.norbevia.cm.server;

public interface AsyncRequest
{
    public void doAsyncRequest() throws Exception;
}
