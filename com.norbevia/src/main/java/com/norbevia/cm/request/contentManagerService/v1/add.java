/*
 * Supplies the version 1 settings for the inherited add request handling: "result" as the result
 * element name, the "cm1" prefix with its namespace URI, and the request's optional parentPath
 * child as the search path.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class add extends com.norbevia.cm.request.add {
	public add(CMStore store) {
		super(store);
	}
	
	protected String getAddResultString() {
		return "result";
	}

	protected String getCMPrefixString() {
		return "cm1";
	}

	protected String getSearchPath(XMLElement requestElement) {
		return requestElement.getOptionalChildValueWithName("parentPath");
	}

	protected String getCMS_V1Namespace() {
		return "http://developer.norbevia.com/schemas/contentManagerService/1";
	}
}
