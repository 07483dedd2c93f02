package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The monitoring jobs of the tools (cmtop, cmtrace, cmtasks, cmqueues, cmdiagnostics) against a
 * started content manager: each test posts the bodies the tools' requests render, with their
 * headers, after a logon with form field variables as the tools do it.
 */
public class MonitoringJobsTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static final String ENVELOPE = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
			+ "<SOAP-ENV:Header><bus:biBusHeader xsi:type=\"bus:biBusHeader\">%s</bus:biBusHeader></SOAP-ENV:Header>"
			+ "<SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	private static final String ADMIN = "CAMID(\"Local:u:admin\")";

	private static Server server;
	private static String url;
	private static String passport;
	private static int status;

	@BeforeClass
	public static void start() throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		File configuration = new File(home.getRoot(), "configuration");
		copyFolder(new File("../../001_norbevia/src/main/configuration"), configuration);
		File startup = new File(configuration, "cogstartup.xml");
		String text = new String(Files.readAllBytes(startup.toPath()), StandardCharsets.UTF_8);
		Files.write(startup.toPath(), text.replace("localhost:9300/", "localhost:" + port + "/").getBytes(StandardCharsets.UTF_8));

		System.setProperty("cm.home", home.getRoot().getPath());
		System.setProperty("p2pd.port", Integer.toString(port));
		System.setProperty("com.norbevia.CAM.AAA.user", "admin");
		System.setProperty("com.norbevia.CAM.AAA.password", "secret");
		System.setProperty("com.norbevia.CAM.AAA.memberships", "::System Administrators");
		server = Dispatcher.start();
		url = "http://localhost:" + port + "/p2pd/servlet";

		// FormFieldVarLogon: the form field variables in the header, empty credentials in the body
		Document logon = post(String.format(ENVELOPE, "<hdrSession xsi:type=\"bus:hdrSession\"><formFieldVars xsi:type=\"SOAP-ENC:Array\">"
				+ var("CAMNamespace", "Local") + var("CAMUsername", "admin") + var("CAMPassword", "secret") + "</formFieldVars></hdrSession>",
				"<bus:logon><credentials xsi:type=\"xsd:string\">&lt;credentials/&gt;</credentials></bus:logon>"));
		assertEquals(200, status);
		passport = text(logon, "//CAMPassport/id");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			server.stop();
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
		assertEquals(Arrays.asList("deleteQueue", "indexQueue"), texts(queues, "//queuesStatus/queueStatus/queueName"));
		String deleteQueue = "//queueStatus[queueName='deleteQueue']/status/statusInfo/";
		assertEquals(Arrays.asList("UNASSIGNED", "AVAILABLE", "HOLD", "FAILED"), texts(queues, deleteQueue + "state"));
		assertEquals(Arrays.asList("0", "0", "0", "0"), texts(queues, deleteQueue + "count"));

		send("<bus:manageBackgroundTasks><stopTask name=\"deleteTask\"/></bus:manageBackgroundTasks>");
		assertEquals(Arrays.asList("deleteTask", "deleteQueue", ""), task());
		send("<bus:manageBackgroundTasks><startTask name=\"deleteTask\"/></bus:manageBackgroundTasks>");
		assertEquals(Arrays.asList("deleteTask", "deleteQueue", "Scheduled"), task());

		send("<bus:manageBackgroundTasks><stopManager/></bus:manageBackgroundTasks>");
		Document stopped = post(request("<bus:manageBackgroundTasks><getTasksInformation/></bus:manageBackgroundTasks>"));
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
		assertEquals(1, texts(tasks, "//tasksInformation/taskInformation").size());
		return texts(tasks, "//tasksInformation/taskInformation/*");
	}

	private static String sessionState(String about, String field, String operator, String operand)
	{
		return "<bus:sessionState><options xsi:type=\"bus:sessionStateOptions\"><about xsi:type=\"bus:sessionStateSubjectEnum\">" + about
				+ "</about><maxObjects xsi:type=\"xsd:integer\">100</maxObjects><filters><filter><field>" + field + "</field><operator>"
				+ operator + "</operator><operand>" + operand + "</operand></filter></filters></options></bus:sessionState>";
	}

	private static String var(String name, String value)
	{
		return "<item xsi:type=\"bus:formFieldVar\"><name xsi:type=\"xsd:string\">" + name + "</name><value xsi:type=\"xsd:string\">" + value
				+ "</value></item>";
	}

	private static String request(String body)
	{
		return String.format(ENVELOPE, "<CAM xsi:type=\"bus:CAM\"><CAMPassport xsi:type=\"bus:CAMPassport\"><id xsi:type=\"xsd:string\">" + passport
				+ "</id></CAMPassport></CAM>", body);
	}

	private static Document send(String body) throws Exception
	{
		Document response = post(request(body));
		assertEquals(response.getDocumentElement().getTextContent(), 200, status);
		return response;
	}

	private static Document post(String request) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		http.setRequestProperty("SOAPAction", "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/202004/");
		http.setRequestProperty("X-Norbevia-ContentManager-ToolRequest", "true");
		try (OutputStream out = http.getOutputStream())
		{
			out.write(request.getBytes(StandardCharsets.UTF_8));
		}
		status = http.getResponseCode();
		try (InputStream in = (status == 200) ? http.getInputStream() : http.getErrorStream())
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	private static String text(Document document, String path) throws Exception
	{
		return XPathFactory.newInstance().newXPath().evaluate(path, document).trim();
	}

	private static List<String> texts(Document document, String path) throws Exception
	{
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODESET);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++)
			result.add(nodes.item(i).getTextContent().trim());
		return result;
	}

	private static void copyFolder(File from, File to) throws Exception
	{
		to.mkdirs();
		for (File file : from.listFiles())
		{
			if (file.isDirectory())
				copyFolder(file, new File(to, file.getName()));
			else
				Files.copy(file.toPath(), new File(to, file.getName()).toPath());
		}
	}
}
