/*
 * Returns the license definitions held by the LicenseManager singleton as a JSON body with status
 * 200; the Access annotation marks the handler PUBLIC.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.rest.Access;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.LicenseManager;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class deal with all license definitions request.
 * 
 * @see AbstractHandler
 * 
 */
@Access("PUBLIC")
public class LicenseDefinitionsHandler extends AbstractHandler {

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, HTTPException {
        // The definitions are fetched on every request; this handler keeps no copy between calls.
        JSONObject josnLicense = LicenseManager.getInstance().loadLicenseDefinitions();
        response.setContentType("application/json; charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        josnLicense.serialize(response.getOutputStream());
    }

}
