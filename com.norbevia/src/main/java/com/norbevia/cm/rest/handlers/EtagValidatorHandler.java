/*
 * Checks a client's entity tag against the current state of one path and answers with a bare
 * status. The tag comes from If-None-Match and the path from the request path after its first
 * segment. A CacheValidatorFactory decides the result: 304 when the tag still matches, 410 when
 * the recalculated validator is the string "410", and 205 for any other change. A missing or
 * wrongly prefixed tag, or no validator, gives 400.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.request.validator.CacheValidatorFactory;
import com.norbevia.cm.request.validator.ICacheValidatorCalculator;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EtagValidatorHandler extends AbstractHandler {

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, CMException, HTTPException {

		String eTag = getRequestEtag(request);

		String path = getPathFromUrl(request.getPathInfo());
		
		List<String> paths = Collections.singletonList(path);
		
        CacheValidatorFactory validatorFactory = new CacheValidatorFactory();
        ICacheValidatorCalculator validator = validatorFactory.getValidatorCalculator(paths, eTag, null);
        
        int status = HttpServletResponse.SC_RESET_CONTENT;
        if (validator != null) {
            if (validator.validatorMatches()) {
                status = HttpServletResponse.SC_NOT_MODIFIED;
            } else {
                // The validator is recalculated over an empty stream; only the string it returns
                // is checked.
                eTag = validator.calculateNewValidator(new ByteArrayInputStream(new byte[0]));
                if (eTag.equals("410"))
                    status = HttpServletResponse.SC_GONE;
            }
        } else {
            status = HttpServletResponse.SC_BAD_REQUEST;
        }
        
        response.setStatus(status);
	}
	
	/**
	 * "/a/b/c" gives "b/c"; null, a one-character string or a path with a single segment gives
	 * null.
	 */
	private String getPathFromUrl(String url) {
		if( (url == null ) || (url.length() < 2))
			return null;
		int slashIndex = url.substring(1).indexOf('/');
		if(slashIndex == -1)
			return null;
		return url.substring(slashIndex + 2);
	}
	
	private String getRequestEtag(HttpServletRequest request) throws HTTPException {
		
		String eTag = request.getHeader("If-None-Match");
		if (eTag == null) {
			throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST);
		}
		// Surrounding quotes are stripped, so a quoted "42-x" becomes 42-x, and the result must
		// then carry the 42- prefix.
		if (eTag.length() > 2 && eTag.charAt(0) == '"') {
			// remove the double quotes
			eTag = eTag.substring(1, eTag.length() - 1);
		}
		if (!eTag.startsWith("42-")) {
			throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST);
		}
		return eTag;
	}

}
