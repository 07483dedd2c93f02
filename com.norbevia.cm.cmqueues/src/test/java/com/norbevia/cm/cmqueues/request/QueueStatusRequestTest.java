/*
 * Checks the queue status request from rendering to table. The request must ask
 * manageBackgroundTasks for getQueuesStatus, and a canned reply with two queues must become one
 * table row per queue and state, in reply order. It also checks that the sorter compares the count
 * column as numbers and that parsing a second reply replaces the rows instead of adding to them.
 */
package com.norbevia.cm.cmqueues.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.norbevia.cm.cmqueues.model.CMQueueStatusInfo;
import com.norbevia.cm.cmqueues.ui.CMQueuesMainPanel;
import com.norbevia.cm.cmqueues.ui.StatusTableContentProvider;
import com.norbevia.cm.cmqueues.ui.StatusTableSorter;
import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class QueueStatusRequestTest {

	/** manageBackgroundTasks/getQueuesStatus as the CM answers it */
	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SOAP-ENV:Envelope"
			+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <SOAP-ENV:Header>\r\n"
			+ "  \t<bus:biBusHeader xsi:type=\"bus:biBusHeader\"/>\r\n  </SOAP-ENV:Header>\r\n  <SOAP-ENV:Body>\r\n"
			+ "<cm:manageBackgroundTasksResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n\r\n"
			+ "<queuesStatus>\n<queueStatus>\n\t<queueName>CMINDEXQUEUE</queueName>\n\t<status>\n"
			+ "\t\t<statusInfo>\n\t\t\t<state>waiting</state>\n\t\t\t<count>9</count>\n\t\t</statusInfo>\n"
			+ "\t\t<statusInfo>\n\t\t\t<state>failed</state>\n\t\t\t<count>10</count>\n\t\t</statusInfo>\n\t</status>\n</queueStatus>\n"
			+ "<queueStatus>\n\t<queueName>CMNOTIFICATIONQUEUE</queueName>\n\t<status>\n"
			+ "\t\t<statusInfo>\n\t\t\t<state>waiting</state>\n\t\t\t<count>0</count>\n\t\t</statusInfo>\n\t</status>\n</queueStatus>\n"
			+ "</queuesStatus>\n</cm:manageBackgroundTasksResponse>  </SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n";

	@Test
	public void queueStatesBecomeTableRowsSortedByCount() throws Exception {
		QueueStatusRequest request = new QueueStatusRequest();
		request.parse(DocumentHelper.parseText(REPLY));

		// The reply has two states for CMINDEXQUEUE and one for CMNOTIFICATIONQUEUE, giving three
		// rows, and the second row is the index queue's failed state.
		Object[] rows = new StatusTableContentProvider().getElements(request);
		assertEquals(3, rows.length);
		CMQueueStatusInfo failed = (CMQueueStatusInfo) rows[1];
		assertEquals("CMINDEXQUEUE", failed.getQueueName());
		assertEquals("failed", failed.getState());

		StatusTableSorter sorter = new StatusTableSorter();
		// CMQueueStatusInfo keeps counts as strings, and compared as text "10" would come before
		// "9".
		sorter.setColumn(CMQueuesMainPanel.COL_COUNT);
		// counts compare as numbers: 9 before 10
		assertEquals(-1, Integer.signum(sorter.compare(null, rows[0], rows[1])));
	}

	@Test
	public void eachRefreshAsksForTheQueuesAndReplacesTheRows() throws Exception {
		QueueStatusRequest request = new QueueStatusRequest();
		Document sent = DocumentHelper.parseText(HTTPClientHelper.getRequestBodyAsString(CMRequestRenderer.get().renderRequest(
				request, "http://localhost:9300/p2pd/servlet", "101:pp", "", "http://developer.norbevia.com/schemas/bibus/3/")));
		assertNotNull(sent.selectSingleNode("//*[local-name()='Body']/*[local-name()='manageBackgroundTasks']/getQueuesStatus"));

		// the view's refresh sends the same request again: the rows are replaced, not added to
		request.parse(DocumentHelper.parseText(REPLY));
		// A second parse of the same reply must still give three rows, not six.
		request.parse(DocumentHelper.parseText(REPLY));
		assertEquals(3, new StatusTableContentProvider().getElements(request).length);
	}
}
