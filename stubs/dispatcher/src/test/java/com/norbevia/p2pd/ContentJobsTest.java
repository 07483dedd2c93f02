package com.norbevia.p2pd;

import static com.norbevia.p2pd.StartedContentManager.ENVELOPE;
import static com.norbevia.p2pd.StartedContentManager.LOGON;
import static com.norbevia.p2pd.StartedContentManager.cam;
import static com.norbevia.p2pd.StartedContentManager.logon;
import static com.norbevia.p2pd.StartedContentManager.post;
import static com.norbevia.p2pd.StartedContentManager.status;
import static com.norbevia.p2pd.StartedContentManager.text;
import static com.norbevia.p2pd.StartedContentManager.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.norbevia.cm.client.mbean.ClientCacheSnapshot;
import com.norbevia.cm.dbstore.CMDbCAStore;
import com.norbevia.cm.server.CMNotification.EventNotificationManager;
import com.sun.net.httpserver.HttpServer;

/**
 * The content jobs of the tools (core logon, identity and logoff, cmbrowser, cmsize) against a
 * started content manager: each test posts the bodies the tools' request classes render and checks
 * the job's effect on the store; and what the host's services make of those changes (the search
 * index) and of a stored output (the get-data route). The server's own jobs (capability checks,
 * counts, content tasks and the delete queue, attachments) are posted as their SOAP clients send them.
 */
public class ContentJobsTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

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
	public void logonPromptsForTheFormFieldsThenIdentityAndNamespacesAreKnown() throws Exception
	{
		Document prompt = post(String.format(ENVELOPE, "", LOGON));
		assertEquals(500, status);
		assertEquals("camAuthUserRecoverable", text(prompt, "//exception/errorCodeString"));
		assertEquals(Arrays.asList("CAMNamespace", "CAMUsername", "CAMPassword"), texts(prompt, "//promptInfo/displayObjects/item/name"));
		assertEquals(Arrays.asList("hidden", "text", "textnoecho"), texts(prompt, "//promptInfo/displayObjects/item/displayType"));

		Document identity = send(query("~", false, "userName", "searchPath"));
		assertEquals("admin", text(identity, "//queryResult/item/userName/value"));
		assertEquals("CAMID(\"Local:u:admin\")", text(identity, "//queryResult/item/searchPath/value"));

		Document namespaces = send(query("/directory/*[@objectClass='namespace'][permission(\"read\") or permission(\"write\") or "
				+ "permission(\"execute\") or permission(\"traverse\") or permission(\"setPolicy\")]", false, "active", "permissions"));
		assertEquals(2, texts(namespaces, "//queryResult/item").size());
		assertEquals(2, texts(namespaces, "//queryResult/item[permissions/value/item='traverse']").size());
		// FormFieldVarLogonJob: authenticated in all namespaces when every traversable one is active
		assertEquals(2, texts(namespaces, "//queryResult/item[active/value='true']").size());
	}

	@Test
	public void userLookupFindsTheAccountWhoseNameContainsTheText() throws Exception
	{
		// CMUserLookupDialog with "Local/dmi" and "Local/nobody"
		String lookup = "CAMID('Local')//*[contains(@defaultName, '%1$s') or contains(@userName, '%1$s')]";
		Document found = send(query(String.format(lookup, "dmi"), false, "userName", "defaultName", "searchPath"));
		assertEquals(Arrays.asList("CAMID(\"Local:u:admin\")"), texts(found, "//queryResult/item/searchPath/value"));
		assertEquals(0, texts(send(query(String.format(lookup, "nobody"), false, "searchPath")), "//queryResult/item").size());
	}

	@Test
	public void addedFolderIsBrowsedAndItsNameAndDescriptionUpdate() throws Exception
	{
		String folder = add("/content", "folder", "Added", "");
		assertEquals("/content/folder[@name='Added']", folder);
		assertTrue(texts(send(query("/content/*", false, "defaultName", "searchPath", "hasChildren", "objectClass")),
				"//queryResult/item/searchPath/value").contains(folder));

		Document updated = send(update(folder, "<defaultName xsi:type=\"cm:stringProp\"><value xsi:type=\"xsd:string\">Renamed</value></defaultName>"
				+ "<description xsi:type=\"cm:multilingualStringProp\"><value><item xsi:type=\"cm:multilingualString\"><locale xsi:type=\"xsd:string\">en"
				+ "</locale><value xsi:type=\"xsd:string\">Described</value></item></value></description>", "defaultName", "description"));
		assertEquals("/content/folder[@name='Renamed']", text(updated, "//updateResult/item/searchPath/value"));
		Document properties = send(query("/content/folder[@name='Renamed']", false, "*", "objectClass"));
		assertEquals("Renamed", text(properties, "//queryResult/item/defaultName/value"));
		assertEquals("Described", text(properties, "//queryResult/item/defaultDescription/value"));
	}

	@Test
	public void anObserverOfAFolderPropertyIsToldOfEachChangeOfIt() throws Exception
	{
		String folder = add("/content", "folder", "Watched", "");
		File notes = new File(home.getRoot(), "watched.xml");
		send(subscribe("watchedFolders", "<item>hidden</item><item>defaultName</item>", notes.toURI(), ""));
		assertEquals(200, status);
		// each change is a row of the notifications written to the observer's file
		String[] changes = { HIDDEN,
				"<hidden xsi:type=\"bus:booleanProp\"><value xsi:type=\"xsd:boolean\">false</value></hidden>",
				"<defaultName xsi:type=\"bus:tokenProp\"><value xsi:type=\"xsd:string\">Watching</value></defaultName>" };
		for (int i = 0; i < changes.length; i++)
		{
			send(update(folder, changes[i]));
			assertEquals(200, status);
			for (long end = System.currentTimeMillis() + 10000; rows(notes) <= i && System.currentTimeMillis() < end; Thread.sleep(100));
		}
		assertEquals(3, rows(notes));
	}

	@Test
	public void anObserverAtAnHttpUrlIsPostedTheChangeOnce() throws Exception
	{
		String folder = add("/content", "folder", "Posted", "");
		AtomicInteger posts = new AtomicInteger();
		StringBuffer posted = new StringBuffer();
		HttpServer observer = observer(posts, posted);
		try
		{
			send(subscribe("postedFolders", "<item>hidden</item>", "http://127.0.0.1:" + observer.getAddress().getPort() + "/observer", ""));
			send(update(folder, HIDDEN));
			for (long end = System.currentTimeMillis() + 10000; posts.get() == 0 && System.currentTimeMillis() < end; Thread.sleep(100));
			Thread.sleep(1000);
			assertEquals(1, posts.get());
			// one well-formed SOAP post: the notification of the folder's change in its body
			Document notification = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(posted.toString())));
			assertEquals(storeId(folder), text(notification, "//rows/row/StoreId"));
		}
		finally
		{
			observer.stop(0);
		}
	}

	@Test
	public void observersAtHttpUrlsOnTwoPortsAreEachPostedTheChange() throws Exception
	{
		String folder = add("/content", "folder", "PostedToTwo", "");
		AtomicInteger[] posts = { new AtomicInteger(), new AtomicInteger() };
		HttpServer[] observers = new HttpServer[2];
		try
		{
			for (int i = 0; i < 2; i++)
			{
				observers[i] = observer(posts[i], new StringBuffer());
				send(subscribe("portFolders" + i, "<item>hidden</item>", "http://127.0.0.1:" + observers[i].getAddress().getPort() + "/observer", ""));
			}
			send(update(folder, HIDDEN));
			for (long end = System.currentTimeMillis() + 10000; (posts[0].get() == 0 || posts[1].get() == 0) && System.currentTimeMillis() < end; Thread.sleep(100));
			assertEquals(Arrays.asList(1, 1), Arrays.asList(posts[0].get(), posts[1].get()));
		}
		finally
		{
			for (HttpServer observer : observers)
				if (observer != null)
					observer.stop(0);
		}
	}

	@Test
	public void anObserverNotifiedEveryMinuteIsToldOfAChangeOnceHoweverManyObserversMatchIt() throws Exception
	{
		String folder = add("/content", "folder", "Timed", "");
		File timed = new File(home.getRoot(), "timed.xml");
		send(subscribe("timedFolders", "<item>hidden</item>", timed.toURI(), "<notifyEvery_min>1</notifyEvery_min>"));
		send(subscribe("alsoTimedFolders", "<item>hidden</item>", new File(home.getRoot(), "also.xml").toURI(), ""));
		// the every-minute observer's minute has passed: the change's round sends it the table's rows since its last notification
		EventNotificationManager.getInstance().lookupEventObserver("timedFolders").lastTimeOfNotification_ -= 60000;
		send(update(folder, HIDDEN));
		String id = "<StoreId xsi:type=\"xsd:string\">" + storeId(folder) + "</StoreId>";
		for (long end = System.currentTimeMillis() + 10000; !timed.exists() && System.currentTimeMillis() < end; Thread.sleep(100));
		Thread.sleep(1000);
		assertEquals(1, new String(Files.readAllBytes(timed.toPath()), StandardCharsets.UTF_8).split(id, -1).length - 1);
	}

	/** the change the observers below are told of */
	private static final String HIDDEN = "<hidden xsi:type=\"bus:booleanProp\"><value xsi:type=\"xsd:boolean\">true</value></hidden>";

	/** subscribe of the observer of the name, at the URI and with the further observer elements, to updates of the folders' trigger properties */
	private static String subscribe(String name, String triggers, Object uri, String more)
	{
		return "<cms:subscribe xmlns:cms=\"http://developer.norbevia.com/schemas/contentManagerService/1\"><EventName>" + name + "</EventName>"
				+ "<subject><operations><item>update</item></operations><classNames><item>folder</item><triggerProperty>" + triggers
				+ "</triggerProperty></classNames></subject><Observer><name>" + name + "</name><URI>" + uri + "</URI>" + more + "</Observer></cms:subscribe>";
	}

	/** an observer at an http URL (path /observer) that counts the posts to it and keeps their bodies */
	private static HttpServer observer(AtomicInteger posts, StringBuffer posted) throws Exception
	{
		HttpServer observer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		observer.createContext("/observer", exchange -> {
			posted.append(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			posts.incrementAndGet();
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("<ok/>".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		observer.start();
		return observer;
	}

	private static int rows(File notes) throws Exception
	{
		return notes.exists() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8).split("<row ").length - 1 : 0;
	}

	@Test
	public void savedPoliciesReplaceTheAcquiredOnes() throws Exception
	{
		String folder = add("/content", "folder", "Secured", "");
		String open = add("/content", "folder", "Open", "");
		assertEquals("true", text(send(query(folder, true, "policies")), "//queryResult/item/policies/schemaInfo/acquired"));

		send(update(folder, "<policies xsi:type=\"cm:policyArrayProp\"><value xsi:type=\"SOAP-ENC:Array\">" + policy("::Everyone", "read", "grant")
				+ policy("::System Administrators", "setPolicy", "grant") + "</value></policies>", "policies"));
		Document policies = send(query(folder, true, "policies"));
		assertEquals("false", text(policies, "//queryResult/item/policies/schemaInfo/acquired"));
		assertEquals("grant", text(policies, "//policies/value/item[securityObject/searchPath/value='CAMID(\"::Everyone\")']"
				+ "/permissions/item[name='read']/access"));
		assertEquals(2, texts(policies, "//policies/value/item").size());

		// own and acquired policies read back in one query
		Document both = send(query("/content/*", true, "searchPath", "policies"));
		String item = "//queryResult/item[searchPath/value=\"%s\"]/policies";
		assertEquals(2, texts(both, String.format(item, folder) + "[schemaInfo/acquired='false']/value/item").size());
		assertEquals("grant", text(both, String.format(item, open) + "[schemaInfo/acquired='true']/value/item[securityObject/searchPath/value="
				+ "'CAMID(\"::System Administrators\")']/permissions/item[name='execute']/access"));
	}

	@Test
	public void capabilitiesLetTheAdministratorListArchivesAndRefuseOtherUsers() throws Exception
	{
		send("<bus:listArchives/>");
		assertEquals(200, status);
		// the logon recorded the user's licence information on the account
		assertTrue(text(send(query("~", false, "lastLogin")), "//queryResult/item/lastLogin/value").length() > 0);

		System.setProperty("com.norbevia.CAM.AAA.memberships", "");
		try
		{
			Document refused = post(String.format(ENVELOPE, cam(logon()), "<bus:listArchives/>"));
			assertEquals(500, status);
			assertEquals("cmInsufficientPermissionsForRequest", text(refused, "//errorCode"));
		}
		finally
		{
			System.setProperty("com.norbevia.CAM.AAA.memberships", "::System Administrators");
		}
	}

	@Test
	public void queryCountCountsTheOutputsOfEachFormat() throws Exception
	{
		String version = add(add(add("/content", "folder", "Counted", ""), "report", "Counted report", ""), "reportVersion", "Counted version", "");
		String[] formats = { "PDF", "HTML", "PDF" };
		for (int i = 0; i < formats.length; i++)
			add(version, "output", "Output " + i, "<format xsi:type=\"bus:nmtokenProp\"><value xsi:type=\"xsd:string\">" + formats[i]
					+ "</value></format>");

		Document counts = send("<bus:queryCount><search xsi:type=\"bus:searchPathMultipleObject\">" + version + "/output</search>"
				+ "<property xsi:type=\"bus:propEnum\">format</property><options xsi:type=\"bus:queryOptions\"/></bus:queryCount>");
		assertEquals(200, status);
		assertEquals("2", text(counts, "//queryCountResult/item[value='PDF']/count"));
		assertEquals("1", text(counts, "//queryCountResult/item[value='HTML']/count"));
	}

	@Test
	public void cleanupRunIsRecordedInItsHistoryAndTheQueuedOldVersionsAreDeleted() throws Exception
	{
		String report = add(add("/content", "folder", "Cleaned", ""), "report", "Cleaned report", "");
		for (String version : new String[] { "First", "Second", "Third" })
		{
			add(report, "reportVersion", version, "");
			Thread.sleep(100);
		}
		String history = null;
		// a rule without a limit (maxObjects 0) keeps every version, then one with maxObjects 1 queues the older ones
		for (int maxObjects = 0; maxObjects < 2; maxObjects++)
		{
			String task = add("/adminFolder", "contentTask", "Cleanup " + maxObjects, "<options xsi:type=\"bus:optionArrayProp\"><value xsi:type=\"SOAP-ENC:Array\">"
					+ taskOption("Boolean", "cleanupContent", "<value xsi:type=\"xsd:boolean\">true</value>")
					+ taskOption("Boolean", "cleanupContentDoNotWriteToRepository", "<value xsi:type=\"xsd:boolean\">true</value>")
					+ taskOption("SearchPathSingleObjectArray", "cleanupContentContext", "<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType="
							+ "\"bus:searchPathSingleObject[1]\"><item xsi:type=\"bus:searchPathSingleObject\">" + report + "</item></value>")
					+ taskOption("RetentionRuleArray", "cleanupContentRetentionRules", "<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType="
							+ "\"bus:retentionRule[1]\"><item xsi:type=\"bus:retentionRule\"><objectClass xsi:type=\"bus:classEnum\">reportVersion"
							+ "</objectClass><prop xsi:type=\"bus:propEnum\">creationTime</prop><maxObjects xsi:type=\"xsd:integer\">" + maxObjects + "</maxObjects></item></value>")
					+ "</value></options>");
			history = add(task, "history", "Run", "");

			// the run the monitor service asks for, with the history it made for it
			send("<cm1:run xmlns:cm1=\"http://developer.norbevia.com/schemas/contentManagerService/1\"><objectPath>" + task + "</objectPath>"
					+ "<parameterValues/><options xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[1]\"><item xsi:type=\"bus:runOptionString\">"
					+ "<name xsi:type=\"bus:runOptionEnum\">historyLocation</name><value xsi:type=\"xsd:string\">" + history + "</value></item></options></cm1:run>");
			assertEquals(200, status);
		}
		Document details = send(query(history + "/*", false, "objectClass", "options"));
		assertEquals("true", text(details, "//queryResult/item[objectClass/value='historyDetailRequestArguments']/options/value/item"
				+ "[name='cleanupContent']/value"));

		// the delete task takes the two older versions from the delete queue
		long end = System.currentTimeMillis() + 90000;
		while (texts(send(query(report + "/*", false, "defaultName")), "//queryResult/item").size() > 1 && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertEquals(Arrays.asList("Third"), texts(send(query(report + "/*", false, "defaultName")), "//queryResult/item/defaultName/value"));
	}

	@Test
	public void asyncFrameworkTestRunsWithAnEmptyObjectPath() throws Exception
	{
		send("<cm1:testAsyncFramework xmlns:cm1=\"http://developer.norbevia.com/schemas/contentManagerService/1\"><objectPath/>"
				+ "<parameterValues/><options xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[1]\"><item xsi:type=\"bus:runOptionString\">"
				+ "<name xsi:type=\"bus:runOptionEnum\">asynctest_sleepcount</name><value xsi:type=\"xsd:string\">0</value></item></options></cm1:testAsyncFramework>");
		assertEquals(200, status);
	}

	@Test
	public void notificationThatCannotBeWrittenToTheObserversFileIsAFault() throws Exception
	{
		// the observer's file on a full disk
		File file = new File("c:\\full.txt");
		Files.createSymbolicLink(file.toPath(), new File("/dev/full").toPath());
		try
		{
			Document refused = send("<bus:notifyObserver><name>full</name><rows><item>added</item></rows></bus:notifyObserver>");
			assertEquals(500, status);
			assertEquals("cmBadOutputFile", text(refused, "//exception/errorCode"));
		}
		finally
		{
			file.delete();
		}
	}

	@Test
	public void consistencyCheckReportsAFolderWhoseParentIsMissing() throws Exception
	{
		// a folder row whose parent row is gone from CMOBJECTS
		try (Connection store = DriverManager.getConnection("jdbc:derby:contentstore");
				PreparedStatement stmt = store.prepareStatement("insert into CMOBJECTS (CMID, PCMID, CLASSID) values (?, ?, ?)"))
		{
			stmt.setInt(1, 900000);
			stmt.setInt(2, 900001);
			stmt.setInt(3, 6);
			stmt.executeUpdate();
		}
		try
		{
			String task = add("/adminFolder", "contentTask", "Consistency", "<options xsi:type=\"bus:optionArrayProp\"><value xsi:type=\"SOAP-ENC:Array\">"
					+ taskOption("Boolean", "checkInternalInconsistencies", "<value xsi:type=\"xsd:boolean\">true</value>") + "</value></options>");
			String history = add(task, "history", "Run", "");
			send("<cm1:run xmlns:cm1=\"http://developer.norbevia.com/schemas/contentManagerService/1\"><objectPath>" + task + "</objectPath>"
					+ "<parameterValues/><options xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[1]\"><item xsi:type=\"bus:runOptionString\">"
					+ "<name xsi:type=\"bus:runOptionEnum\">historyLocation</name><value xsi:type=\"xsd:string\">" + history + "</value></item></options></cm1:run>");
			assertEquals(200, status);
			assertTrue(text(send(query(history + "/*", false, "detail")), "//queryResult/item/detail/value").contains("900000"));
		}
		finally
		{
			try (Connection store = DriverManager.getConnection("jdbc:derby:contentstore");
					PreparedStatement stmt = store.prepareStatement("delete from CMOBJECTS where CMID = ?"))
			{
				stmt.setInt(1, 900000);
				stmt.executeUpdate();
			}
		}
	}

	@Test
	public void base64AttachmentsReadBackByteForByte() throws Exception
	{
		String folder = add("/content", "folder", "Uploads", "");
		byte[] data = new byte[20480];
		new Random(11).nextBytes(data);
		// MIME base64 in 76-character lines, then on one line
		String[] encodings = { Base64.getMimeEncoder().encodeToString(data), Base64.getEncoder().encodeToString(data) };
		for (int i = 0; i < encodings.length; i++)
		{
			String name = "Upload " + i;
			postWithAttachment("<bus:add><search xsi:type=\"bus:searchPathSingleObject\">" + folder + "</search><objects xsi:type=\"SOAP-ENC:Array\">"
					+ "<item xsi:type=\"bus:uploadedFile\"><defaultName xsi:type=\"bus:tokenProp\"><value xsi:type=\"xsd:string\">" + name
					+ "</value></defaultName><data xsi:type=\"bus:base64BinaryProp\"><value href=\"cid:upload\"/></data></item></objects>"
					+ "<options xsi:type=\"bus:addOptions\"/></bus:add>", encodings[i]);
			assertEquals(200, status);
			Document read = send(query(folder + "/uploadedFile[@name='" + name + "']", false, "data", "dataSize"));
			assertEquals("20480", text(read, "//queryResult/item/dataSize/value"));
			assertTrue(Arrays.equals(data, Base64.getDecoder().decode(text(read, "//queryResult/item/data/value"))));
		}
	}

	@Test
	public void copyDuplicatesASubtreeAndDeleteRemovesOne() throws Exception
	{
		String source = add("/content", "folder", "Source", "");
		add(source, "folder", "Child", "");
		String target = add("/content", "folder", "Target", "");

		send("<bus:copy>" + objects("folder", source) + "<target xsi:type=\"bus:searchPathSingleObject\">" + target + "</target>"
				+ "<options xsi:type=\"bus:copyOptions\"><recursive xsi:type=\"xsd:boolean\">true</recursive></options></bus:copy>");
		assertEquals(200, status);
		assertEquals(Arrays.asList("Child"), texts(send(query(target + "/folder[@name='Source']/*", false, "defaultName")),
				"//queryResult/item/defaultName/value"));

		send(delete(source, target));
		assertEquals(200, status);
		assertEquals(0, texts(send(query("/content//*[@defaultName='Source' or @defaultName='Child' or @defaultName='Target']", false,
				"defaultName")), "//queryResult/item").size());
	}

	@Test
	public void annotationOfAnObjectGetsItsOwnersPolicyWhereItsClassAllowsAnnotations() throws Exception
	{
		String report = add(add("/content", "package", "Annotated", ""), "report", "Annotated report",
				"<allowAnnotations xsi:type=\"bus:booleanProp\"><value xsi:type=\"xsd:boolean\">true</value></allowAnnotations>");
		Document added = send(annotate(report));
		assertEquals(200, status);
		assertEquals(Arrays.asList("CAMID(\"::Everyone\")", "CAMID(\"Local:u:admin\")"),
				texts(added, "//result/item/policies/value/item/securityObject/searchPath/value"));

		// an account has no allowAnnotations property
		Document refused = send(annotate("CAMID(\"Local:u:admin\")"));
		assertEquals("cmAddAnnotationNotAllowed", text(refused, "//exception/errorCode"));
	}

	@Test
	public void deleteRemovesTheSearchedAndTheListedFolders() throws Exception
	{
		String searched = add("/content", "folder", "Searched", "");
		String listed = add("/content", "folder", "Listed", "");
		send(delete(listed).replace("<bus:delete>", "<bus:delete><search xsi:type=\"bus:searchPathMultipleObject\">" + searched + "</search>"));
		assertEquals(200, status);
		assertEquals(0, texts(send(query("/content/*[@defaultName='Searched' or @defaultName='Listed']", false, "defaultName")),
				"//queryResult/item").size());
	}

	@Test
	public void querySizeCountsTheSubtreesAndMyFolders() throws Exception
	{
		String sized = add("/content", "folder", "Sized", "");
		add(sized, "folder", "Inner", "");
		add(sized, "URL", "Link", "");

		Document subtree = send(querySize("/content/*", "URL", "folder"));
		String counts = "//queryResult/item[searchPath/value=\"" + sized + "\"]/sizeInfoArray/value/item";
		assertEquals("2", text(subtree, counts + "[objectClass='folder']/count"));
		assertEquals("1", text(subtree, counts + "[objectClass='URL']/count"));

		Document myFolders = send(querySize("//account", "output"));
		assertTrue(texts(myFolders, "//queryResult/item/searchPath/value").contains("CAMID(\"Local:u:admin\")"));

		// one class sorted by a property other than size or count
		Document byName = send(querySize("/content/*", "folder").replace(">size</propName>", ">defaultName</propName>"));
		assertEquals(200, status);
		assertTrue(texts(byName, "//queryResult/item/searchPath/value").contains(sized));
	}

	@Test
	public void querySizeAnswersEachRequestOfAListWithItsOwnClasses() throws Exception
	{
		String sized = add("/content", "folder", "Listed sizes", "");
		add(sized, "folder", "Inner", "");

		Document replies = send("<bus:querySize><requests xsi:type=\"SOAP-ENC:Array\">" + querySize(sized, "folder").replace("bus:querySize", "item")
				+ querySize(sized, "URL").replace("bus:querySize", "item") + "</requests></bus:querySize>");
		assertEquals(200, status);
		assertEquals(Arrays.asList("folder"), texts(replies, "//returns/item[1]//sizeInfoArray/value/item/objectClass"));
		assertEquals("2", text(replies, "//returns/item[1]//sizeInfoArray/value/item/count"));
		assertEquals(Arrays.asList("URL"), texts(replies, "//returns/item[2]//sizeInfoArray/value/item/objectClass"));
	}

	@Test
	public void exportWritesTheArchiveAndImportRestoresTheFolder() throws Exception
	{
		String folder = add("/content", "folder", "Exported", "");
		add(folder, "folder", "Kept", "");
		String options = deploymentOptions("jobsArchive", folder, "Exported");
		String spec = add("/adminFolder", "exportDeployment", "Jobs export", "<deploymentOptions xsi:type=\"bus:deploymentOptionArrayProp\">"
				+ "<value xsi:type=\"SOAP-ENC:Array\">" + options + "</value></deploymentOptions><retentions xsi:type=\"cm:retentionRuleArrayProp\">"
				+ "<value xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"cm:retentionRule\"><objectClass xsi:type=\"cm:classEnum\">history</objectClass>"
				+ "<prop xsi:type=\"cm:propEnum\">creationTime</prop><maxObjects xsi:type=\"xsd:integer\">1</maxObjects></item></value></retentions>");
		send(archive("export", "Jobs export", options));
		assertEquals(200, status);
		assertEquals("succeeded", text(send(query(spec + "/history", false, "status")), "//queryResult/item/status/value"));
		try (ZipFile archive = new ZipFile(new File(home.getRoot(), "deployment/jobsArchive.zip")))
		{
			assertTrue(archive.getEntry("content.xml") != null);
		}

		send(delete(folder));
		// ImportDefinitionRequest: the export definition's options as queried; their items are passed on to the run
		Node exported = (Node) XPathFactory.newInstance().newXPath().evaluate("//queryResult/item/deploymentOptions",
				send(query(spec, false, "*", "objectClass")), XPathConstants.NODE);
		add("/adminFolder", "importDeployment", "Jobs import", xml(exported));
		send(archive("import", "Jobs import", xml(exported).replaceAll("(?s)^<deploymentOptions[^>]*>\\s*<value[^>]*>|</value>\\s*</deploymentOptions>$", "")));
		assertEquals(200, status);
		assertEquals(Arrays.asList("Exported", "Kept"), texts(send(query(folder + "/descendant-or-self::*", false, "defaultName")),
				"//queryResult/item/defaultName/value"));
	}

	@Test
	public void exportOfTheEntireStoreWithoutAPasswordIsRefusedAndStopsItsProgressTimer() throws Exception
	{
		String options = deploymentOptions("refusedArchive", add("/content", "folder", "Refused", ""), "Refused");
		add("/adminFolder", "exportDeployment", "Refused export", "<deploymentOptions xsi:type=\"bus:deploymentOptionArrayProp\">"
				+ "<value xsi:type=\"SOAP-ENC:Array\">" + options + "</value></deploymentOptions>");
		Set<Thread> timers = timerThreads();
		Document refused = send(archive("export", "Refused export", options).replace("entireContentStoreSelect</name><value xsi:type=\"xsd:boolean\">false",
				"entireContentStoreSelect</name><value xsi:type=\"xsd:boolean\">true"));
		assertEquals("cmExpectedArchiveEncryptPassword", text(refused, "//exception/errorCode"));
		Set<Thread> started = timerThreads();
		started.removeAll(timers);
		for (Thread timer : started)
			timer.join(5000);
		assertTrue(started.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void importOfAnArchiveOfAnOlderVersionRunsTheUpgradePlugins() throws Exception
	{
		String folder = add("/content", "folder", "Upgraded", "");
		String report = add(folder, "report", "Prompted", "<parameters xsi:type=\"bus:parameterValueArrayProp\"><value xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"bus:parameterValue\"><name xsi:type=\"xsd:string\">year</name><value xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"bus:simpleParmValueItem\"><use xsi:type=\"xsd:string\">2004</use><display xsi:type=\"xsd:string\">2004</display>"
				+ "</item></value></item></value></parameters>");
		String options = deploymentOptions("upgradeArchive", folder, "Upgraded");
		String definition = "<deploymentOptions xsi:type=\"bus:deploymentOptionArrayProp\"><value xsi:type=\"SOAP-ENC:Array\">" + options
				+ "</value></deploymentOptions>";
		add("/adminFolder", "exportDeployment", "Upgrade export", definition);
		add("/adminFolder", "importDeployment", "Upgrade import", definition);
		send(archive("export", "Upgrade export", options));
		assertEquals(200, status);
		send(delete(folder));

		// the archive as a store before the content manager's first upgrade plug-in exported it
		File exported = new File(home.getRoot(), "deployment/upgradeArchive.zip");
		byte[] content;
		try (ZipFile zip = new ZipFile(exported))
		{
			content = new String(readAll(zip.getInputStream(zip.getEntry("content.xml"))), StandardCharsets.UTF_8)
					.replaceFirst("(?<family><pluginName>CM_internal</pluginName>\\s*<pluginVersion>)[^<]*", "${family}1.0").getBytes(StandardCharsets.UTF_8);
		}
		replaceEntry(exported, "content.xml", content);
		send(archive("import", "Upgrade import", options));
		assertEquals(200, status);
		// AddInclusiveToParameterValues (baltic) gave the stored parameter value its inclusive element
		assertEquals("true", text(send(query(report, false, "parameters")), "//parameters/value/item/value/item/inclusive"));
	}

	@Test
	public void addedUpdatedAndDeletedFoldersReachTheSearchIndexThroughTheIndexQueue() throws Exception
	{
		String kept = add("/content", "folder", "Indexed", "");
		String keptId = storeId(kept);
		String droppedId = storeId(add("/content", "folder", "Unindexed", ""));
		send(update(kept, "<defaultName xsi:type=\"cm:stringProp\"><value xsi:type=\"xsd:string\">Reindexed</value></defaultName>", "defaultName"));
		send(delete("storeID('" + droppedId + "')"));

		String queue = "//queueStatus[queueName='indexQueue']/status/statusInfo[state='AVAILABLE' or state='HOLD']/count";
		String name = null;
		boolean dropped = false;
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(1000))
		{
			Map<String, JSONObject> index = new HashMap<String, JSONObject>();
			for (Object result : (JSONArray) searchIndex().get("results"))
				index.put(((String) ((JSONObject) result).get("id")).toLowerCase(), (JSONObject) result);
			name = index.containsKey(keptId) ? (String) ((JSONObject) index.get(keptId).get("name")).get("en") : null;
			dropped = !index.containsKey(droppedId);
			if ("Reindexed".equals(name) && dropped
					&& texts(send("<bus:manageBackgroundTasks><getQueuesStatus/></bus:manageBackgroundTasks>"), queue).equals(Arrays.asList("0", "0")))
				break;
		}
		assertEquals("Reindexed", name);
		assertTrue(dropped);
		assertEquals(Arrays.asList("0", "0"), texts(send("<bus:manageBackgroundTasks><getQueuesStatus/></bus:manageBackgroundTasks>"), queue));
	}

	@Test
	public void anIndexListThatIsNotJsonEndsTheIndexSynchronization() throws Exception
	{
		// a server of its own, whose search service answers the index list with a body that is not JSON
		AtomicInteger lookups = new AtomicInteger();
		HttpServer search = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		search.createContext("/bi/v1/indices/", exchange -> {
			lookups.incrementAndGet();
			exchange.sendResponseHeaders(200, 8);
			exchange.getResponseBody().write("not json".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		search.start();
		File root = home.newFolder("unreadableIndex");
		File startup = new File(root, "configuration/cogstartup.xml");
		startup.getParentFile().mkdirs();
		String text = new String(Files.readAllBytes(new File("../../com.norbevia/src/main/configuration/cogstartup.xml").toPath()), StandardCharsets.UTF_8);
		Files.write(startup.toPath(), text.replaceFirst("(\"internalDispatcher\">\\s*<crn:value[^>]*>http://)localhost:\\d+",
				"$1127.0.0.1:" + search.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
		String url = StartedContentManager.url;
		Process server = StartedContentManager.startProcess(root);
		try
		{
			File log = new File(root, "logs/cmserver.log");
			String failed = "CM.IndexSynchronization.run: FAILED";
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !new String(Files.readAllBytes(log.toPath()),
					StandardCharsets.UTF_8).contains(failed); Thread.sleep(500))
				;
			assertEquals(1, lookups.get());
		}
		finally
		{
			server.destroy();
			server.waitFor();
			StartedContentManager.url = url;
			search.stop(0);
		}
	}

	/** the content aggregator's data store of the started content manager, called in its process: each write counts as a change */
	@Test
	public void settingAndUpdatingContentAggregatorDataMakeItsStoreFresher() throws Exception
	{
		CMDbCAStore store = new CMDbCAStore();
		int freshness = store.freshness();

		store.setData("jobs", new byte[] { 1 });
		store.setData("jobs", new byte[] { 2 });
		store.updateData("jobs", new byte[] { 3 });

		assertEquals(freshness + 3, store.freshness().intValue());
	}

	@Test
	public void getDataRouteGivesTheOutputsDataAndTheSecondTimeFromItsCache() throws Exception
	{
		String version = add(add("/content", "report", "Sales", ""), "reportVersion", "Run", "");
		String output = storeId(add(version, "output", "Page", "<format xsi:type=\"cm:tokenProp\"><value>HTML</value></format>"
				+ "<data xsi:type=\"bus:base64BinaryProp\"><value>" + Base64.getEncoder().encodeToString("<p>Sales</p>".getBytes(StandardCharsets.UTF_8))
				+ "</value></data><dataType xsi:type=\"bus:stringProp\"><value>text/html</value></dataType>"));
		assertEquals("<p>Sales</p>", getData(output, "cacheMissCounter"));
		assertEquals("<p>Sales</p>", getData(output, "cacheHitCounter"));
		// an update raises the output's version (its ETag): the new data, then from the cache again
		send(update("storeID('" + output + "')", "<data xsi:type=\"bus:base64BinaryProp\"><value>"
				+ Base64.getEncoder().encodeToString("<p>Sales 2</p>".getBytes(StandardCharsets.UTF_8)) + "</value></data>").replace("bus:folder", "bus:output"));
		assertEquals(200, status);
		assertEquals("<p>Sales 2</p>", getData(output, "cacheMissCounter"));
		assertEquals("<p>Sales 2</p>", getData(output, "cacheHitCounter"));
		// an unknown id: the content manager's answer passed on
		assertTrue(getData("i00000000000000000000000000000000").contains("Error 404"));
	}

	@Test
	public void storeStartsAgainWhenChildrenTookTheIdsOfAReplacedAndADeletedFolder() throws Exception
	{
		// a server of its own, stopped and started again on its install root
		File root = home.newFolder("restarted");
		String url = StartedContentManager.url;
		String session = passport;
		Process server = StartedContentManager.startProcess(root);
		try
		{
			passport = logon();
			String barn = add("/content", "folder", "Barn", "");
			String cart = add("/content", "folder", "Cart", "");
			String shed = add("/content", "folder", "Shed", "");
			// the replacing add and the delete free ids lower than Shed's; its two children take them
			add("/content", "folder", "Barn", "<hidden xsi:type=\"bus:booleanProp\"><value xsi:type=\"xsd:boolean\">false</value></hidden>");
			send(delete(cart));
			add(shed, "folder", "Tools", "");
			add(shed, "folder", "Rake", "");
			server.destroy();
			server.waitFor();

			server = StartedContentManager.startProcess(root);
			passport = logon();
			assertEquals(Arrays.asList(barn, shed), texts(send(query("/content/*", false, "searchPath")), "//queryResult/item/searchPath/value"));
			assertEquals(Arrays.asList("Rake", "Tools"), texts(send(query(shed + "/*", false, "defaultName")), "//queryResult/item/defaultName/value"));
		}
		finally
		{
			server.destroy();
			server.waitFor();
			StartedContentManager.url = url;
			passport = session;
		}
	}

	@Test
	public void logoffEndsTheSession() throws Exception
	{
		String session = logon();
		post(String.format(ENVELOPE, cam(session), "<bus:logoff/>"));
		assertEquals(200, status);
		Document after = post(String.format(ENVELOPE, cam(session), query("~", false, "userName")));
		assertEquals(500, status);
		assertEquals("camAuthUserRecoverable", text(after, "//exception/errorCodeString"));
	}

	private static Document send(String body) throws Exception
	{
		return post(String.format(ENVELOPE, cam(passport), body));
	}

	private static String storeId(String searchPath) throws Exception
	{
		return text(send(query(searchPath, false, "storeID")), "//queryResult/item/storeID/value");
	}

	/** every object of the search service's index: id and name */
	private static JSONObject searchIndex() throws Exception
	{
		URL search = new URL(StartedContentManager.url.replace("/p2pd/servlet", "/bi/v1/search/cm?filter=cmid%7C0%7C2147483647%7Ctrue%7Ctrue&fields=id%7Cname"));
		try (InputStream in = search.openStream())
		{
			return JSONObject.parse(in);
		}
	}

	/** the body the get-data route gives for a storeID search path, with the user's passport */
	private static String getData(String storeId) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL(StartedContentManager.url + "/gd?search=" + URLEncoder.encode("storeID('" + storeId + "')", "UTF-8"))
				.openConnection();
		http.setRequestProperty("X-Norbevia-CAM-passportID", passport);
		try (InputStream in = http.getInputStream())
		{
			return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
		}
	}

	/** the body of the get-data route, once the client handler has counted it as a hit or a miss of its cache (after the body is sent) */
	private static String getData(String storeId, String counter) throws Exception
	{
		ObjectName name = new ObjectName("com.norbevia.cm.client:type=" + counter);
		int before = count(name);
		String data = getData(storeId);
		int after = before;
		for (long end = System.currentTimeMillis() + 5000; after == before && System.currentTimeMillis() < end; Thread.sleep(50))
			after = count(name);
		assertEquals(before + 1, after);
		return data;
	}

	/** the client handler's counter, registered with its first request */
	private static int count(ObjectName counter) throws Exception
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		return server.isRegistered(counter) ? ((ClientCacheSnapshot) server.getAttribute(counter, "ClientCacheSnapshot")).getCount() : 0;
	}

	/** QueryRequest (with schemaInfo: PoliciesQuery), sorted by name as the browser's queries are */
	private static String query(String search, boolean schemaInfo, String... properties)
	{
		StringBuilder body = new StringBuilder("<bus:query><search xsi:type=\"bus:searchPathMultipleObject\">" + search + "</search>"
				+ "<properties xsi:type=\"SOAP-ENC:Array\">");
		for (String property : properties)
			body.append("<item xsi:type=\"bus:propEnum\">").append(property).append("</item>");
		return body.append("</properties><sortBy xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"bus:sort\"><propName xsi:type=\"bus:propEnum\">"
				+ "defaultName</propName><order xsi:type=\"bus:orderEnum\">ascending</order></item></sortBy><options xsi:type=\"bus:queryOptions\">"
				+ "<schemaInfo xsi:type=\"xsd:boolean\">" + schemaInfo + "</schemaInfo></options></bus:query>").toString();
	}

	/** the live threads of java.util.Timer, such as a deployment's progress timer */
	private static Set<Thread> timerThreads()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	/** addAnnotations of one note on the object, without a container path */
	private static String annotate(String searchPath)
	{
		return "<cms:addAnnotations xmlns:cms=\"http://developer.norbevia.com/schemas/contentManagerService/1\"><objects xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"bus:annotation\"><defaultName xsi:type=\"bus:tokenProp\"><value xsi:type=\"xsd:string\">Note</value></defaultName>"
				+ "<searchPath xsi:type=\"bus:stringProp\"><value xsi:type=\"xsd:string\">" + searchPath + "</value></searchPath></item></objects>"
				+ "<options xsi:type=\"bus:addOptions\"><returnProperties xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"bus:propEnum\">policies</item>"
				+ "</returnProperties></options></cms:addAnnotations>";
	}

	/** SimpleSingleObjectAddRequest (replacing, with further properties: the deployment definitions); gives the new search path */
	private static String add(String parent, String objectClass, String name, String properties) throws Exception
	{
		Document added = send("<bus:add><search xsi:type=\"bus:searchPathSingleObject\">" + parent + "</search><objects xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"bus:" + objectClass + "\"><defaultName xsi:type=\"bus:tokenProp\"><value xsi:type=\"xsd:string\">" + name
				+ "</value></defaultName>" + properties + "</item></objects><options xsi:type=\"bus:addOptions\">"
				+ (properties.isEmpty() ? "" : "<updateAction xsi:type=\"bus:updateActionEnum\">replace</updateAction>")
				+ "<returnProperties xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"bus:propEnum\">searchPath</item></returnProperties></options></bus:add>");
		assertEquals(200, status);
		return text(added, "//addResult/item/searchPath/value");
	}

	/** SingleObjectUpdateRequest of a folder */
	private static String update(String searchPath, String properties, String... names)
	{
		StringBuilder returned = new StringBuilder("<item xsi:type=\"bus:propEnum\">defaultName</item><item xsi:type=\"bus:propEnum\">searchPath</item>");
		for (String name : names)
			returned.append("<item xsi:type=\"bus:propEnum\">").append(name).append("</item>");
		return "<bus:update>" + objects("folder", searchPath).replace("</item></objects>", properties + "</item></objects>")
				+ "<options xsi:type=\"bus:updateOptions\"><returnProperties xsi:type=\"SOAP-ENC:Array\">" + returned + "</returnProperties></options></bus:update>";
	}

	/** the object references of DeleteRequest and CopyRequest */
	private static String objects(String objectClass, String... searchPaths)
	{
		StringBuilder objects = new StringBuilder("<objects xsi:type=\"SOAP-ENC:Array\">");
		for (String searchPath : searchPaths)
			objects.append("<item xsi:type=\"bus:").append(objectClass).append("\"><searchPath xsi:type=\"bus:stringProp\"><value xsi:type=\"xsd:string\">")
					.append(searchPath).append("</value></searchPath></item>");
		return objects.append("</objects>").toString();
	}

	/** DeleteRequest(refs, true, true) */
	private static String delete(String... folders)
	{
		return "<bus:delete>" + objects("folder", folders) + "<options xsi:type=\"bus:deleteOptions\"><force xsi:type=\"xsd:boolean\">true</force>"
				+ "<recursive xsi:type=\"xsd:boolean\">true</recursive></options></bus:delete>";
	}

	/** one option of a content task */
	private static String taskOption(String type, String name, String value)
	{
		return "<item xsi:type=\"bus:contentTaskOption" + type + "\"><name xsi:type=\"bus:contentTaskOptionEnum\">" + name + "</name>" + value + "</item>";
	}

	/** a multipart request: the envelope, then the attachment "upload" in base64 */
	private static void postWithAttachment(String body, String base64) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL(StartedContentManager.url).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/related; type=\"text/xml\"; boundary=\"upload-boundary\"");
		http.setRequestProperty("SOAPAction", "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/202004/");
		try (OutputStream out = http.getOutputStream())
		{
			out.write(("--upload-boundary\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n" + String.format(ENVELOPE, cam(passport), body)
					+ "\r\n--upload-boundary\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\nContent-ID: <upload>\r\n\r\n"
					+ base64 + "\r\n--upload-boundary--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		StartedContentManager.status = http.getResponseCode();
		http.disconnect();
	}

	/** the policy PoliciesView writes for one granted or denied permission */
	private static String policy(String camid, String permission, String access)
	{
		return "<item xsi:type=\"bus:policy\"><securityObject xsi:type=\"bus:role\"><searchPath xsi:type=\"bus:stringProp\"><value xsi:type=\"xsd:string\">"
				+ "CAMID(\"" + camid + "\")</value></searchPath></securityObject><permissions xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"bus:permission\">"
				+ "<name xsi:type=\"xsd:string\">" + permission + "</name><access xsi:type=\"bus:accessEnum\">" + access + "</access></item></permissions></item>";
	}

	/** QuerySizeRequest with size information, the ten largest first */
	private static String querySize(String search, String... classes)
	{
		StringBuilder body = new StringBuilder("<bus:querySize><search xsi:type=\"xsd:string\">" + search + "</search><classes xsi:type=\"SOAP-ENC:Array\">");
		for (String objectClass : classes)
			body.append("<item xsi:type=\"bus:classEnum\">").append(objectClass).append("</item>");
		return body.append("</classes><sortBy xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"bus:sort\"><propName xsi:type=\"bus:propEnum\">size</propName>"
				+ "<order xsi:type=\"bus:orderEnum\">descending</order></item></sortBy><options xsi:type=\"bus:queryOptions\"><sizeInfo xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"xsd:string\">size</item></sizeInfo><skipObjects xsi:type=\"xsd:integer\">0</skipObjects><maxObjects xsi:type=\"xsd:integer\">10"
				+ "</maxObjects><recreate xsi:type=\"xsd:boolean\">false</recreate></options></bus:querySize>").toString();
	}

	/** ArchiveRequest: the run of a deployment definition with its options and the fixed ones the browser adds */
	private static String archive(String operation, String spec, String options)
	{
		StringBuilder body = new StringBuilder("<cm:" + operation + "><obj xsi:type=\"xsd:string\">adminFolder/*[@defaultName='" + spec
				+ "'][permission('read')]</obj><options xsi:type=\"SOAP-ENC:Array\">" + options);
		String[] fixed = { "archiveOverwrite", "true", "packageSelect", "true", "entireContentStoreSelect", "false", "takeOwnership", "false",
				"objectPolicies", "false", "packageOutputs", "true", "packageHistories", "false", "packageSchedules", "true", "personalDataSelect", "true",
				"namespaceSelect", "false", "namespaceThirdParty", "true", "dataSourceSelect", "false", "dataSourceSignonSelect", "false",
				"recipientsSelect", "false", "ownershipConflictResolution", "replace", "objectPoliciesConflictResolution", "replace",
				"packageOutputsConflictResolution", "replace", "packageHistoriesConflictResolution", "replace",
				"packageSchedulesConflictResolution", "replace", "namespaceConflictResolution", "replace",
				"dataSourceConflictResolution", "replace", "recipientsConflictResolution", "replace" };
		for (int i = 0; i < fixed.length; i += 2)
		{
			boolean resolution = fixed[i].endsWith("ConflictResolution") && !fixed[i].startsWith("ownership");
			body.append("<item xsi:type=\"").append(resolution ? "deploymentOptionResolution" : "deploymentOptionBoolean")
					.append("\"><name xsi:type=\"deploymentOptionEnum\">").append(fixed[i]).append("</name><value xsi:type=\"")
					.append(resolution ? "cm:conflictResolutionEnum" : "xsd:boolean").append("\">").append(fixed[i + 1]).append("</value></item>");
		}
		return body.append("</options></cm:").append(operation).append(">").toString();
	}

	/** the options of a deployment of one folder of /content into the given archive, imported back under its name */
	private static String deploymentOptions(String archive, String folder, String name)
	{
		return "<item xsi:type=\"deploymentOptionString\"><name xsi:type=\"bus:deploymentOptionEnum\">archive</name>"
				+ "<value xsi:type=\"xsd:string\">" + archive + "</value></item><item xsi:type=\"deploymentOptionSearchPathSingleObjectArray\">"
				+ "<name xsi:type=\"bus:deploymentOptionEnum\">export</name><value xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"bus:searchPathSingleObject\">"
				+ folder + "</item></value></item><item xsi:type=\"deploymentOptionImportRuleArray\"><name xsi:type=\"bus:deploymentOptionEnum\">import</name>"
				+ "<value xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"bus:deploymentImportRule\"><archiveSearchPath xsi:type=\"bus:searchPathSingleObject\">"
				+ folder + "</archiveSearchPath><parent xsi:type=\"bus:searchPathSingleObject\">/content</parent><name xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"bus:multilingualToken\"><locale xsi:type=\"xsd:string\">en</locale><value xsi:type=\"xsd:string\">" + name
				+ "</value></item></name></item></value></item>";
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** rewrites the zip file with the named entry's content replaced */
	private static void replaceEntry(File zip, String name, byte[] content) throws Exception
	{
		ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
		try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(rewritten))
		{
			for (ZipEntry entry : Collections.list(in.entries()))
			{
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(entry.getName().equals(name) ? content : readAll(in.getInputStream(entry)));
				out.closeEntry();
			}
		}
		Files.write(zip.toPath(), rewritten.toByteArray());
	}

	private static String xml(Node node)
	{
		LSSerializer serializer = ((DOMImplementationLS) node.getOwnerDocument().getImplementation()).createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", false);
		serializer.getDomConfig().setParameter("namespaces", false);
		return serializer.writeToString(node);
	}
}
