/*
 * Builds the CM objects-API path for one property of an object, with the search path URL-encoded
 * twice.
 */
package com.norbevia.cm.client;

import com.norbevia.cmutils.url.CMURLEncoder;

public class CMObjectsAPI
{
	public static String toUrl(String searchPath, String propName){
		String encodedSearchPath = CMURLEncoder.encode(searchPath);
		String doubleEncodedSearchPath = CMURLEncoder.encode(encodedSearchPath);
		return "/cm/1.0/objects/" + doubleEncodedSearchPath + "/" + propName;
	}
}
