package com.norbevia.cm.rest;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Handler
{
    /**
     * Process the HTTP request.
     * @param request HTTP request
     * @param response HTTP response
     * @throws IOException Any exception thrown during reading or writing data to/from the client.
     * @throws CMException Any Contend Manager exception.
     * @throws HTTPException Any exception directly associated with a particular HTTP error
     */
    void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, CMException, HTTPException;

    /**
     * Sets the <code>CMExecutionContext</code> in the handler.
     * @param ctx CMExecutionContext to be used.
     */
    void setContext(CMExecutionContext ctx);

    /**
     * Sets the PropertyHandlerFactory to be used.
     */
    void setPropertyHandlerFactory(PropertyHandlerFactory factory);
}
