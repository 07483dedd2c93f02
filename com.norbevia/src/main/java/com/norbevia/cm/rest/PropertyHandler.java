/*
 * Contract for code that serves one property of the store object identified by encodedStoreId,
 * writing the result to the HTTP response.
 */
package com.norbevia.cm.rest;

import com.norbevia.cm.server.CMException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface used to handle a particular property.
 */
public interface PropertyHandler
{
    void handle(HttpServletRequest request, HttpServletResponse response, String encodedStoreId, String passport) throws CMException, IOException, HTTPException;
}
