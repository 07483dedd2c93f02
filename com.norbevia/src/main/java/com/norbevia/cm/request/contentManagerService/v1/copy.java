/*
 * Supplies the version 1 settings for the inherited copy request handling: "result" as the result
 * element name, the "cm1" prefix with its namespace URI, and the request's optional targetPath
 * child as the target search path.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class copy extends com.norbevia.cm.request.copy {
	public copy(CMStore store) {
		super(store);
	}

	protected String getCopyResultString() {
		return "result";
	}
	
	protected String getCMPrefixString() {
		return "cm1";
	}
	
	protected String getTargetSearchPath(XMLElement requestElement) {
		return requestElement.getOptionalChildValueWithName("targetPath");
	}
	
	/**
	 * This method returns the supported CMS V1 namespace
	 * 
	 * @return string containing CMS namespace
	 */
	protected String getCMS_V1Namespace() {
		return "http://developer.norbevia.com/schemas/contentManagerService/1";
	}
}
