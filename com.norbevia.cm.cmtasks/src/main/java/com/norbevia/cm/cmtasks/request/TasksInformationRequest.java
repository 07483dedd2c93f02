/*
 * Asks CM for the state of its background tasks and turns the reply into a list of task records.
 * buildSoapBody writes a fixed getTasksInformation element. parse walks the response with XPath
 * and refills the list, which the panel reads and clears through getTasksInformation. The same
 * list object is reused across every refresh.
 */
package com.norbevia.cm.cmtasks.request;

import com.norbevia.cm.cmtasks.model.CMTaskInformation;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Request sent to CM in order to get the status of all the available tasks.
 * 
 */
public class TasksInformationRequest extends CMRequest {

	private List<CMTaskInformation> tasksInformation = new ArrayList<CMTaskInformation>();

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {

		Element manageBackgroundTasks = soapBody.addElement(new QName("manageBackgroundTasks", biBusNS));
		manageBackgroundTasks.addElement("getTasksInformation");

	}

	@Override
	public void parse(Document doc) throws CMToolsException {

		// The list is cleared first so that each parse replaces the previous result instead of
		// appending to it. A reply with no taskInformation elements leaves the list empty.
		this.tasksInformation.clear();

		// local-name() matches the envelope, body and response elements whatever their namespace,
		// while the inner tasksInformation and taskInformation steps are matched by plain name.
		List<Node> statusNodes = doc
				.selectNodes("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='manageBackgroundTasksResponse']/tasksInformation/taskInformation");

		for (Node statusNode : statusNodes) {

			// All three child elements must be present: selectSingleNode returns null for a
			// missing one, and getText then throws and ends the parse partway.
			String taskName = statusNode.selectSingleNode("./taskName").getText();
			String queueName = statusNode.selectSingleNode("./queueName").getText();
			String runningState = statusNode.selectSingleNode("./runningState").getText();
			CMTaskInformation taskInformation = new CMTaskInformation(taskName, queueName, runningState);
			this.tasksInformation.add(taskInformation);

		}

	}

	public List<CMTaskInformation> getTasksInformation() {
		return tasksInformation;
	}
}
