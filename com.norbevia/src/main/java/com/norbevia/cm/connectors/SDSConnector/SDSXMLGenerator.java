/*
 * Request handler holding an XML text buffer. init must run before getPropertyXML, because the
 * buffer is created there. validate accepts every request, and handle returns false without doing
 * anything.
 */
package com.norbevia.cm.connectors.SDSConnector;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMStore;

class SDSXMLGenerator extends RequestHandler {

	SDSXMLGenerator(CMStore store) {
		super(store);
	}

	public void init() {
		super.init();
		addBuffer_ = new StringBuffer();
	}

	String getPropertyXML() {
		return addBuffer_.toString();
	}

	public void validate(IConfiguration config, Request request) throws CMException {
	}

	public boolean handle(IConfiguration config, Request request) throws CMException {
		return false;
		}
}
