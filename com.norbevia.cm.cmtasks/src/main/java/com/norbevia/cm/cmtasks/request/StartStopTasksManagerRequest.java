/*
 * Builds a SOAP request that starts or stops CM's background task manager as a whole.
 * setStartManager or setStopManager must run before the body is built, because the chosen action
 * is written as the only child element. The reply is not parsed.
 */
package com.norbevia.cm.cmtasks.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Request sent to CM in order to start or stop the task's manager.
 * 
 */
public class StartStopTasksManagerRequest extends CMRequest {

	private String action;

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {

		Element manageBackgroundTasks = soapBody.addElement(new QName("manageBackgroundTasks", biBusNS));
		manageBackgroundTasks.addElement(this.action);

	}

	@Override
	public void parse(Document doc) throws CMToolsException {
	}

	public void setStartManager() {
		this.action = "startManager";
	}

	public void setStopManager() {
		this.action = "stopManager";
	}
}
