/*
 * Writes the profile setting descriptions from the ProfileDescriptions singleton as UTF-8 JSON.
 * The endpoint is marked PUBLIC, and clients may cache the response privately for up to 3600
 * seconds, one hour.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.rest.Access;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.profileSettings.ProfileDescriptions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Access("PUBLIC")
public class UpsDescriptionsHandler extends AbstractHandler {

	@Override
	public void handleRequest (HttpServletRequest request, HttpServletResponse response) throws IOException, CMException, HTTPException {
		response.setContentType("application/json; charset=utf-8");
		response.setHeader("cache-control", "private, max-age=3600");
		response.setStatus(HttpServletResponse.SC_OK);

		OutputStream os = response.getOutputStream();
		// The charset given to the writer matches the one declared in the content type above.
		OutputStreamWriter wrt = new OutputStreamWriter(os, "utf-8");
		ProfileDescriptions.getInstance().writeTo(wrt);
	}

}
