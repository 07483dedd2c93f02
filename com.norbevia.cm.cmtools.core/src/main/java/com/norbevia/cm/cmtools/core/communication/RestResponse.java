/*
 * Wraps an executed HTTP client method so callers read its status code and body stream. Callers
 * must call release when done, which returns the connection.
 */
package com.norbevia.cm.cmtools.core.communication;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpMethod;

public class RestResponse {

    private final HttpMethod  method;

    RestResponse(HttpMethod method) {
        this.method = method;
    }

    public int getResponseCode() {
        return method.getStatusCode();
    }

    public InputStream getResponseStream() {
        try {
            return method.getResponseBodyAsStream();
        }
        catch (IOException e) {
            // A failed read of the body gives null instead of an exception, so callers must check
            // the stream.
            return null;
        }
    }


    /**
     * Must be called by client to free resources.
     */
    public void release() {
        method.releaseConnection();
    }

}
