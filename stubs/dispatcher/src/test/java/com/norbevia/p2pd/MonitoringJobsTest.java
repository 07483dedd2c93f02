package com.norbevia.p2pd;

import static com.norbevia.p2pd.StartedContentManager.ENVELOPE;
import static com.norbevia.p2pd.StartedContentManager.cam;
import static com.norbevia.p2pd.StartedContentManager.logon;
import static com.norbevia.p2pd.StartedContentManager.post;
import static com.norbevia.p2pd.StartedContentManager.status;
import static com.norbevia.p2pd.StartedContentManager.text;
import static com.norbevia.p2pd.StartedContentManager.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.norbevia.cm.server.AdvancedSettings;

/**
 * The monitoring jobs of the tools (cmtop, cmtrace, cmtasks, cmqueues, cmdiagnostics) against a
 * started content manager: each test posts the bodies the tools' requests render, with their
 * headers, after a logon with form field variables as the tools do it.
 */
public class MonitoringJobsTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static final String ADMIN = "CAMID(\"Local:u:admin\")";

	private static String passport;

	@BeforeClass
	public static void start() throws Exception
	{
		StartedContentManager.start(home.getRoot());
		passport = logon();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		StartedContentManager.stop();
	}

	@Test
	public void systemStateAndSessionsShowTheRunningServerAndTheLoggedOnUser() throws Exception
	{
		Document state = send("<bus:systemState/>");
		assertEquals("running", text(state, "//info/state"));
		assertTrue(Long.parseLong(text(state, "//jvm/memory/total")) > 0);
		assertEquals(home.getRoot().getPath(), text(state, "//jvm/properties/property[name='cm.home']/value"));

		Document sessions = send(sessionState("sessions", "User Name", "equals", "admin"));
		assertEquals(Arrays.asList("Sample Time", "Session", "User Name", "Creation Time", "Last Autentication"), texts(sessions, "//schema/item/name"));
		assertTrue(texts(sessions, "//rows/item/entries/item[3]").contains("admin"));
		Document none = send(sessionState("sessions", "User Name", "equals", "nobody"));
		assertEquals(0, texts(none, "//rows/item").size());
		assertTrue(Integer.parseInt(text(none, "//filteredCount")) > 0);

		Document requests = send(sessionState("requests", "Request", "equals", "SESSIONSTATE"));
		assertEquals(Arrays.asList("SESSIONSTATE"), texts(requests, "//rows/item/entries/item[3]"));
		assertEquals(Arrays.asList("Local:u:admin"), texts(requests, "//rows/item/entries/item[6]"));
	}

	@Test
	public void systemStateWritesAPropertyValueWithMarkupCharactersAsText() throws Exception
	{
		System.setProperty("monitoring.link", "http://localhost/report?a=1&b=<2>");
		try
		{
			Document state = send("<bus:systemState/>");
			assertEquals("http://localhost/report?a=1&b=<2>", text(state, "//jvm/properties/property[name='monitoring.link']/value"));
		}
		finally
		{
			System.clearProperty("monitoring.link");
		}
	}

	@Test
	public void stackTraceListsTheThreadsWithTheirFrames() throws Exception
	{
		Document traces = send("<bus:stackTrace/>");
		assertTrue(texts(traces, "//Thread/Name").contains("main"));
		assertTrue(text(traces, "//Thread[StackTrace/StackTraceElement[contains(., 'stackTrace.handle')]]/Name").length() > 0);
	}

	@Test
	public void perfReportCountsAndTimesTheRequestsOnceEnabled() throws Exception
	{
		Document config = send("<bus:PerfConfig><enable>com.norbevia.cm</enable><output/></bus:PerfConfig>");
		assertTrue(texts(config, "//Active/entry").contains("com.norbevia.cm.request.systemState"));
		send("<bus:systemState/>");
		send("<bus:systemState/>");

		Document report = send("<bus:PerfReport><filter></filter></bus:PerfReport>");
		assertTrue(Integer.parseInt(text(report, "//entry[@name='com.norbevia.cm.request.systemState']/Total/Count")) >= 2);
		assertTrue(Long.parseLong(text(report, "//entry[@name='com.norbevia.cm.server.inCM']/Total/Value")) > 0);
	}

	@Test
	public void perfConfigIsRefusedWhilePerformanceRequestsAreDisabled() throws Exception
	{
		boolean enabled = AdvancedSettings.ENABLECMPERFREQ;
		AdvancedSettings.ENABLECMPERFREQ = false;
		try
		{
			Document refused = post(String.format(ENVELOPE, cam(passport), "<bus:PerfConfig><enable>com.norbevia.cm</enable><output/></bus:PerfConfig>"));
			assertEquals(500, status);
			assertTrue(refused.getDocumentElement().getTextContent().contains("CM-REQ-4158"));
		}
		finally
		{
			AdvancedSettings.ENABLECMPERFREQ = enabled;
		}
	}

	@Test
	public void recordSessionSwitchesTracingOnForAUserAndRecordsItsRequests() throws Exception
	{
		Document on = send("<bus:recordSession><users xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:traceUser[1]\">"
				+ "<item xsi:type=\"bus:traceUser\"><user xsi:type=\"xsd:string\">" + ADMIN + "</user><soap xsi:type=\"xsd:boolean\">true</soap>"
				+ "<sql xsi:type=\"xsd:boolean\">true</sql></item></users></bus:recordSession>");
		assertEquals(Arrays.asList(ADMIN), texts(on, "//recordSession/users/item/user"));
		assertEquals("true", text(on, "//users/item/soap"));
		assertEquals("true", text(on, "//users/item/sql"));

		send("<bus:systemState/>");
		Document refresh = send("<bus:recordSession/>");
		assertEquals(Arrays.asList(ADMIN), texts(refresh, "//recordSession/users/item/user"));
		String log = new String(Files.readAllBytes(new File(home.getRoot(), "logs/cm-session-log.dat").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("<log type=\"TRQ\">") && log.contains("systemState") && log.contains("<log type=\"SQL\">"));

		Document off = send("<bus:recordSession><users xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:traceUser[0]\"/></bus:recordSession>");
		assertEquals(0, texts(off, "//recordSession/users/item").size());
	}

	@Test
	public void tasksAndQueuesAreListedAndTheTaskAndItsManagerStopAndStart() throws Exception
	{
		assertEquals(Arrays.asList("deleteTask", "deleteQueue", "Scheduled"), task());
		Document queues = send("<bus:manageBackgroundTasks><getQueuesStatus/></bus:manageBackgroundTasks>");
		assertEquals(Arrays.asList("archiveQueue", "deleteQueue", "indexQueue", "synchromeshQueue"), texts(queues, "//queuesStatus/queueStatus/queueName"));
		String deleteQueue = "//queueStatus[queueName='deleteQueue']/status/statusInfo/";
		assertEquals(Arrays.asList("UNASSIGNED", "AVAILABLE", "HOLD", "FAILED"), texts(queues, deleteQueue + "state"));
		assertEquals(Arrays.asList("0", "0", "0", "0"), texts(queues, deleteQueue + "count"));

		send("<bus:manageBackgroundTasks><stopTask name=\"deleteTask\"/></bus:manageBackgroundTasks>");
		assertEquals(Arrays.asList("deleteTask", "deleteQueue", ""), task());
		send("<bus:manageBackgroundTasks><startTask name=\"deleteTask\"/></bus:manageBackgroundTasks>");
		assertEquals(Arrays.asList("deleteTask", "deleteQueue", "Scheduled"), task());

		send("<bus:manageBackgroundTasks><stopManager/></bus:manageBackgroundTasks>");
		Document stopped = post(String.format(ENVELOPE, cam(passport), "<bus:manageBackgroundTasks><getTasksInformation/></bus:manageBackgroundTasks>"));
		assertEquals(500, status);
		assertTrue(stopped.getDocumentElement().getTextContent().contains("CM-SYS-3040"));
		send("<bus:manageBackgroundTasks><startManager/></bus:manageBackgroundTasks>");
		assertEquals(Arrays.asList("deleteTask", "deleteQueue", "Scheduled"), task());
	}

	@Test
	public void diagnosticsListCountersAndCreateReportAndDeleteAMeasure() throws Exception
	{
		assertEquals(Arrays.asList("CM.TOTAL", "CM.DB", "CM.CAM"), texts(send("<bus:diagnostics><list>counters</list></bus:diagnostics>"), "//counters/item"));
		Document counter = send("<bus:diagnostics><describe><counter>CM.DB</counter></describe></bus:diagnostics>");
		assertEquals("Accumulating", text(counter, "//counter/type"));

		// the shipped template timeByCommand, as NewMeasureRequest renders it
		Document created = send("<bus:diagnostics><measure><name>timeByCommand</name><counters><item>CM.DB</item><item>CM.TOTAL</item></counters>"
				+ "<groupBy><item>command</item></groupBy><history><intervalLength>600000</intervalLength><numberOfIntervals>6</numberOfIntervals>"
				+ "</history></measure></bus:diagnostics>");
		assertEquals("timeByCommand", text(created, "//measure"));
		assertTrue(texts(send("<bus:diagnostics><list>measures</list></bus:diagnostics>"), "//measures/item").contains("timeByCommand"));
		Document measure = send("<bus:diagnostics><describe><measure>timeByCommand</measure></describe></bus:diagnostics>");
		assertEquals(Arrays.asList("CM.DB", "CM.TOTAL"), texts(measure, "//measure/counters/item"));
		assertEquals("command", text(measure, "//measure/groupBy/item"));

		send("<bus:systemState/>");
		String csv = text(send("<bus:diagnostics><report><measure>timeByCommand</measure><format>csv</format></report></bus:diagnostics>"), "//*[name()='SOAP-ENV:Body']");
		assertTrue(csv, csv.startsWith("group,time,counter,value,callCount"));
		assertTrue(csv, csv.contains("systemstate,") && csv.contains(",CM.TOTAL,"));

		Document deleted = send("<bus:diagnostics><delete><measure>timeByCommand</measure></delete></bus:diagnostics>");
		assertEquals("timeByCommand", text(deleted, "//deleted"));
		assertTrue(!texts(send("<bus:diagnostics><list>measures</list></bus:diagnostics>"), "//measures/item").contains("timeByCommand"));
	}

	private static List<String> task() throws Exception
	{
		Document tasks = send("<bus:manageBackgroundTasks><getTasksInformation/></bus:manageBackgroundTasks>");
		List<String> names = texts(tasks, "//tasksInformation/taskInformation/taskName");
		Collections.sort(names);
		assertEquals(Arrays.asList("archiveTask", "crawlerTask", "deleteTask", "indexTask", "synchromeshTask"), names);
		return texts(tasks, "//tasksInformation/taskInformation[taskName='deleteTask']/*");
	}

	private static String sessionState(String about, String field, String operator, String operand)
	{
		return "<bus:sessionState><options xsi:type=\"bus:sessionStateOptions\"><about xsi:type=\"bus:sessionStateSubjectEnum\">" + about
				+ "</about><maxObjects xsi:type=\"xsd:integer\">100</maxObjects><filters><filter><field>" + field + "</field><operator>"
				+ operator + "</operator><operand>" + operand + "</operand></filter></filters></options></bus:sessionState>";
	}

	private static Document send(String body) throws Exception
	{
		Document response = post(String.format(ENVELOPE, cam(passport), body));
		assertEquals(response.getDocumentElement().getTextContent(), 200, status);
		return response;
	}
}
