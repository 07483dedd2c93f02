/*
 * Checks the background task requests against canned and rendered XML. A getTasksInformation reply
 * parsed twice into one request must still give two table rows, with an empty queue name read as
 * an empty string. The start and stop requests must put the chosen task name on a startTask or
 * stopTask element under manageBackgroundTasks.
 */
package com.norbevia.cm.cmtasks.request;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.cmtasks.model.CMTaskInformation;
import com.norbevia.cm.cmtasks.ui.TasksInformationTableContentProvider;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class TasksInformationRequestTest {

	/** manageBackgroundTasks/getTasksInformation as the CM answers it */
	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SOAP-ENV:Envelope"
			+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <SOAP-ENV:Header>\r\n"
			+ "  \t<bus:biBusHeader xsi:type=\"bus:biBusHeader\"/>\r\n  </SOAP-ENV:Header>\r\n  <SOAP-ENV:Body>\r\n"
			+ "<cm:manageBackgroundTasksResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n\r\n"
			+ "<tasksInformation>\n\t<taskInformation>\n\t\t<taskName>IndexSynchronization</taskName>\n"
			+ "\t\t<queueName>CMINDEXQUEUE</queueName>\n\t\t<runningState>Running</runningState>\n\t</taskInformation>\n"
			+ "\t<taskInformation>\n\t\t<taskName>RetentionRules</taskName>\n\t\t<queueName></queueName>\n"
			+ "\t\t<runningState>Scheduled</runningState>\n\t</taskInformation>\n</tasksInformation>\n"
			+ "</cm:manageBackgroundTasksResponse>  </SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n";

	@Test
	public void tasksOfTheReplyFillTheTable() throws Exception {
		TasksInformationRequest request = new TasksInformationRequest();
		request.parse(DocumentHelper.parseText(REPLY));
		// a refresh parses into the same request: the rows are replaced, not added to
		request.parse(DocumentHelper.parseText(REPLY));

		Object[] rows = new TasksInformationTableContentProvider().getElements(request);
		assertEquals(2, rows.length);
		CMTaskInformation retention = (CMTaskInformation) rows[1];
		assertEquals("RetentionRules", retention.getTaskName());
		// The second task's queueName element is empty in the reply, and it comes back as an empty
		// string, not null.
		assertEquals("", retention.getQueueName());
		assertEquals("Scheduled", retention.getRunningState());
	}

	/**
	 * Renders a request as it would be posted and parses the HTTP body back into a document for
	 * XPath checks.
	 */
	private static Document sent(CMRequest request) throws Exception {
		return DocumentHelper.parseText(HTTPClientHelper.getRequestBodyAsString(CMRequestRenderer.get().renderRequest(
				request, "http://localhost:9300/p2pd/servlet", "101:pp", "", "http://developer.norbevia.com/schemas/bibus/3/")));
	}

	@Test
	public void taskButtonsActOnTheSelectedTask() throws Exception {
		String manage = "//*[local-name()='Body']/*[local-name()='manageBackgroundTasks']";
		assertEquals(1, sent(new TasksInformationRequest()).selectNodes(manage + "/getTasksInformation").size());

		StartStopTaskRequest request = new StartStopTaskRequest();
		// The action is chosen before the task name, and the rendered element carries that name in
		// its name attribute.
		request.setStopTask();
		request.setTaskName("deleteTask");
		assertEquals("deleteTask", sent(request).valueOf(manage + "/stopTask/@name"));
		// Switching the same request to start renders a startTask element with the name set
		// before, so the name need not be set again.
		request.setStartTask();
		assertEquals("deleteTask", sent(request).valueOf(manage + "/startTask/@name"));
	}
}
