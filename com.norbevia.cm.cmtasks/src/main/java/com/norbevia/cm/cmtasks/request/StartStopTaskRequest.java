/*
 * Builds a SOAP request that asks CM to start or stop one named task. The caller chooses the
 * action with setStartTask or setStopTask and sets the task name before the body is built. Nothing
 * is read from the reply.
 */
package com.norbevia.cm.cmtasks.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Request sent to CM in order to start or stop a specific task.
 * 
 */
public class StartStopTaskRequest extends CMRequest {

	private String taskName;
	private String taskAction;

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {

		Element manageBackgroundTasks = soapBody.addElement(new QName("manageBackgroundTasks", biBusNS));
		// The chosen action string becomes the child element's name and the task name becomes its
		// attribute, so an action setter must have run before the body is built.
		manageBackgroundTasks.addElement(taskAction).addAttribute("name", this.taskName);

	}

	@Override
	public void parse(Document doc) throws CMToolsException {
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public void setStartTask() {
		this.taskAction = "startTask";
	}

	public void setStopTask() {
		this.taskAction = "stopTask";
	}

}
