/*
 * Builds the SOAP body that asks for the status of the background queues, and turns the reply into
 * a list of CMQueueStatus objects, one per queueStatus element, each holding its statusInfo
 * entries. The panels read that list through getQueuesStatus once parse has run, so one instance
 * serves as both the request and the data model.
 */
package com.norbevia.cm.cmqueues.request;

import com.norbevia.cm.cmqueues.model.CMQueueStatus;
import com.norbevia.cm.cmqueues.model.CMQueueStatusInfo;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class QueueStatusRequest extends CMRequest {
	
	private List<CMQueueStatus> queuesStatus;

	public QueueStatusRequest() {
		queuesStatus = new ArrayList<CMQueueStatus>();
	}
	
	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		Element manageBackgroundTasks = soapBody.addElement(new QName("manageBackgroundTasks", biBusNS));
		manageBackgroundTasks.addElement("getQueuesStatus");
	}
	
	@Override
    public void parse(Document doc) throws CMToolsException {
		
		// Cleared first so that each reply replaces the previous one instead of being appended to
		// it.
		queuesStatus.clear();
		
		// local-name() lets the envelope, body and response elements match whatever namespace
		// prefix the reply uses.
		List<Node> statusNodes = doc.selectNodes("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='manageBackgroundTasksResponse']/queuesStatus/queueStatus");
		for (Node statusNode : statusNodes) {
			String queueName = statusNode.selectSingleNode("./queueName").getText();
			CMQueueStatus queueStatus = new CMQueueStatus(queueName);
			
			List<Node> statusInfoNodes = statusNode.selectNodes("./status/statusInfo");
			for (Node statusInfoNode : statusInfoNodes) {
				String state = statusInfoNode.selectSingleNode("./state").getText();
				String count = statusInfoNode.selectSingleNode("./count").getText();
				// The queue name is copied into each entry so that rows stay tied to their queue
				// after the table flattens them.
				CMQueueStatusInfo statusInfo = new CMQueueStatusInfo(queueName, state, count);
				queueStatus.addStatusInfo(statusInfo);				
			}
			
			queuesStatus.add(queueStatus);
		}
	}
	
	public List<CMQueueStatus> getQueuesStatus() {
		return queuesStatus;
	}
}
