package com.norbevia.p2pd;

import static com.norbevia.p2pd.StartedContentManager.ENVELOPE;
import static com.norbevia.p2pd.StartedContentManager.cam;
import static com.norbevia.p2pd.StartedContentManager.logon;
import static com.norbevia.p2pd.StartedContentManager.post;
import static com.norbevia.p2pd.StartedContentManager.status;
import static com.norbevia.p2pd.StartedContentManager.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Archiving to a repository against a started content manager with the external object store
 * switched on (README): the cleanup content task hands the versions of a folder with a repository
 * rule to the archive workflow, whose task writes their outputs through the repository plug-in.
 */
public class ArchivingJobsTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static final String DATABASE = "<crn:value xsi:type=\"xsd:string\">contentstore</crn:value>\n\t\t\t\t\t</crn:parameter>\n";

	private static File repository;
	private static String passport;

	@BeforeClass
	public static void start() throws Exception
	{
		repository = home.newFolder("repository");
		String uri = repository.toURI().toString();
		String startup = new String(Files.readAllBytes(new File("../../com.norbevia/src/main/configuration/cogstartup.xml").toPath()),
				StandardCharsets.UTF_8);
		String eos = "<crn:parameter name=\"eos\"><crn:instance name=\"External object store\" class=\"fileStore\">"
				+ "<crn:parameter name=\"fileStoreURI\"><crn:value><crn:item name=\"unixURI\">" + uri + "</crn:item><crn:item name=\"winURI\">"
				+ uri + "</crn:item></crn:value></crn:parameter></crn:instance></crn:parameter>\n";
		assertTrue(startup.contains(DATABASE));
		Files.write(new File(home.newFolder("configuration"), "cogstartup.xml").toPath(),
				startup.replace(DATABASE, DATABASE + eos).getBytes(StandardCharsets.UTF_8));
		StartedContentManager.start(home.getRoot());
		passport = logon();
		add("/configuration", "installedComponent", "repositoryIntegration", "<componentID xsi:type=\"bus:stringProp\">"
				+ "<value xsi:type=\"xsd:string\">repositoryIntegration</value></componentID>");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		StartedContentManager.stop();
	}

	@Test
	public void outputArchivedByTheCleanupTaskIsReadBackAndDeletedFromTheRepository() throws Exception
	{
		String output = archivableOutput("Archive", uriOf(repository), "Archived", "archived data");
		String id = text(send(query(output, "storeID")), "//storeID/value");
		runCleanup("Archived");
		runNow("archiveTask");

		Properties descriptor = new Properties();
		for (int i = 0; i < 100 && !"Sales".equals(descriptor.getProperty("defaultName")); i++)
		{
			Thread.sleep(100);
			File kept = new File(repository, id + ".properties");
			if (kept.isFile())
				try (InputStream in = new FileInputStream(kept))
				{
					descriptor.load(in);
				}
		}
		assertEquals("Sales", descriptor.getProperty("defaultName"));
		assertEquals("/content/folder[@name='Archived']/report[@name='Sales']", descriptor.getProperty("reportSearchPath"));
		assertEquals("text/plain", descriptor.getProperty("contentType"));
		assertEquals("archived data", new String(Files.readAllBytes(new File(repository, id).toPath()), StandardCharsets.UTF_8));
		assertEquals("archived data", new String(Base64.getDecoder().decode(text(send(query(output, "data")), "//data/value")),
				StandardCharsets.UTF_8));

		// archived once: a second run hands nothing over
		runCleanup("Archived");
		assertEquals("0", text(send("<bus:manageBackgroundTasks><getQueuesStatus/></bus:manageBackgroundTasks>"),
				"//queueStatus[queueName='archiveQueue']/status/statusInfo[state='AVAILABLE']/count"));

		send("<bus:delete><objects xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"bus:reportVersion\"><searchPath xsi:type=\"bus:stringProp\">"
				+ "<value xsi:type=\"xsd:string\">" + output.substring(0, output.lastIndexOf('/')) + "</value></searchPath></item></objects>"
				+ "<options xsi:type=\"bus:deleteOptions\"><force xsi:type=\"xsd:boolean\">true</force><recursive xsi:type=\"xsd:boolean\">true"
				+ "</recursive></options></bus:delete>");
		assertFalse(new File(repository, id).exists() || new File(repository, id + ".properties").exists());
	}

	@Test
	public void keepingOneOfThreeVersionsArchivesThemAndDeletesTheTwoOlder() throws Exception
	{
		File kept = home.newFolder("kept");
		String report = archivableOutput("Kept", uriOf(kept), "Kept", "V1 data").replaceAll("/reportVersion.*", "");
		for (String version : new String[] { "V2", "V3" })
		{
			Thread.sleep(100);
			add(add(report, "reportVersion", version, ""), "output", "out", "<data xsi:type=\"bus:base64BinaryProp\"><value xsi:type=\"xsd:base64Binary\">"
					+ Base64.getEncoder().encodeToString((version + " data").getBytes(StandardCharsets.UTF_8)) + "</value></data>");
		}
		String keepOne = "<item xsi:type=\"bus:contentTaskOptionRetentionRuleArray\"><name>cleanupContentRetentionRules</name><value xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"bus:retentionRule\"><objectClass xsi:type=\"bus:classEnum\">reportVersion</objectClass><prop xsi:type=\"bus:propEnum\">"
				+ "creationTime</prop><maxObjects xsi:type=\"xsd:integer\">1</maxObjects></item></value></item>";
		runCleanup("Kept", keepOne);
		runNow("archiveTask");
		for (int i = 0; i < 100 && kept.list().length < 6; i++)
			Thread.sleep(100);
		// the archive task handed the two older versions to the delete queue
		runNow("deleteTask");
		String versions = report + "/reportVersion";
		for (int i = 0; i < 100 && !"1".equals(text(send(query(versions, "defaultName")), "count(//queryResult/item)")); i++)
			Thread.sleep(100);
		assertEquals("V3", text(send(query(versions, "defaultName")), "//queryResult/item/defaultName/value"));
		List<String> archived = new ArrayList<String>();
		for (File file : kept.listFiles((folder, name) -> !name.endsWith(".properties")))
			archived.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		Collections.sort(archived);
		assertEquals(Arrays.asList("V1 data", "V2 data", "V3 data"), archived);

		String queued = "sum(//queueStatus[queueName='archiveQueue' or queueName='deleteQueue']/status/statusInfo[state!='FAILED']/count)";
		assertEquals("0", text(send("<bus:manageBackgroundTasks><getQueuesStatus/></bus:manageBackgroundTasks>"), queued));
		runCleanup("Kept", keepOne);
		assertEquals("0", text(send("<bus:manageBackgroundTasks><getQueuesStatus/></bus:manageBackgroundTasks>"), queued));
	}

	@Test
	public void aRepositoryThatCannotBeReachedFailsTheArchivingWithTheContentManagersFault() throws Exception
	{
		archivableOutput("Offline", uriOf(new File(home.getRoot(), "offline")), "Unreachable", "kept data");
		runCleanup("Unreachable");
		runNow("archiveTask");

		String failed = "//queueStatus[queueName='archiveQueue']/status/statusInfo[state='FAILED']/count";
		for (int i = 0; i < 100 && "0".equals(text(send("<bus:manageBackgroundTasks><getQueuesStatus/></bus:manageBackgroundTasks>"), failed)); i++)
			Thread.sleep(100);
		assertEquals("1", text(send("<bus:manageBackgroundTasks><getQueuesStatus/></bus:manageBackgroundTasks>"), failed));
		String log = new String(Files.readAllBytes(new File(home.getRoot(), "logs/cmserver.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("CM-REQ-4402 The repository could not save the object"));
	}

	@Test
	public void testingAConnectionFailsWithTheContentManagersFaultForAFolderThatCannotBeReached() throws Exception
	{
		String test = "<bus:testDataSourceConnection><connectionString xsi:type=\"xsd:string\">^User ID:^?Password:;LOCAL;RP-CMIS-FS;URL=%s"
				+ ";DRIVER_NAME=com.ibm.norbevia.cm.cmrepository.CMRepositoryPlugin</connectionString><credentials/></bus:testDataSourceConnection>";
		Document missing = post(String.format(ENVELOPE, cam(passport), String.format(test, uriOf(new File(home.getRoot(), "missing")))));
		assertEquals(500, status);
		assertEquals("cmFaiedToConnectToRepository", text(missing, "//Fault//errorCode"));
		assertEquals(1, send(String.format(test, uriOf(repository))).getElementsByTagName("cm:testDataSourceConnectionResponse").getLength());
	}

	@Test
	public void testingAConnectionOfTheContentManagerRepositoryTypeClosesIt() throws Exception
	{
		Document tested = send("<bus:testDataSourceConnection><connectionString xsi:type=\"xsd:string\">^User ID:^?Password:;LOCAL;RP-CMIS-CM;URL="
				+ uriOf(repository) + ";DRIVER_NAME=com.ibm.norbevia.cm.cmrepository.CMRepositoryPlugin</connectionString><credentials/></bus:testDataSourceConnection>");
		assertEquals(1, tested.getElementsByTagName("cm:testDataSourceConnectionResponse").getLength());
	}

	/**
	 * A repository connection (data source, connection naming the repository plug-in and the
	 * folder, signon), a folder whose repository rule archives report versions to it, and a report
	 * with a version holding a text output; the output's search path
	 */
	private static String archivableOutput(String connection, String folderURI, String folder, String data) throws Exception
	{
		String dataSource = add("CAMID(\":\")", "dataSource", connection, "");
		String connectionPath = add(dataSource, "dataSourceConnection", connection, "<connectionString xsi:type=\"bus:stringProp\">"
				+ "<value xsi:type=\"xsd:string\">^User ID:^?Password:;LOCAL;RP-CMIS-FS;URL=" + folderURI
				+ ";DRIVER_NAME=com.ibm.norbevia.cm.cmrepository.CMRepositoryPlugin</value></connectionString>");
		add(connectionPath, "dataSourceSignon", connection, "");
		String content = add("/content", "folder", folder, "<repositoryRules xsi:type=\"bus:repositoryRuleArrayProp\">"
				+ "<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:repositoryRule[1]\"><item xsi:type=\"bus:repositoryRule\">"
				+ "<objectClass xsi:type=\"bus:classEnum\">reportVersion</objectClass><dataSourceName xsi:type=\"xsd:string\">" + connection
				+ "</dataSourceName></item></value></repositoryRules>");
		String version = add(add(content, "report", "Sales", ""), "reportVersion", "V1", "");
		return add(version, "output", "out", "<data xsi:type=\"bus:base64BinaryProp\"><value xsi:type=\"xsd:base64Binary\">"
				+ Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "</value></data>"
				+ "<dataType xsi:type=\"bus:stringProp\"><value xsi:type=\"xsd:string\">text/plain</value></dataType>");
	}

	/** runs a cleanup content task (with its history, as the monitor service would give it) on the folder, with the further options */
	private static void runCleanup(String folder, String... options) throws Exception
	{
		String task = "/adminFolder/contentTask[@name='Archive " + folder + "']";
		if (text(send(query(task, "searchPath")), "//searchPath/value").isEmpty())
			add("/adminFolder", "contentTask", "Archive " + folder, "");
		String history = add(task, "history", Long.toString(System.nanoTime()), "");
		post(String.format(ENVELOPE, cam(passport), "<cm1:run xmlns:cm1=\"http://developer.norbevia.com/schemas/contentManagerService/1\">"
				+ "<objectPath xsi:type=\"bus:searchPathSingleObject\">" + task + "</objectPath><options xsi:type=\"SOAP-ENC:Array\""
				+ " SOAP-ENC:arrayType=\"bus:option[" + (3 + options.length) + "]\"><item xsi:type=\"bus:runOptionString\"><name>historyLocation</name><value xsi:type=\"xsd:string\">"
				+ history + "</value></item><item xsi:type=\"bus:contentTaskOptionBoolean\"><name>cleanupContent</name><value xsi:type=\"xsd:boolean\">"
				+ "true</value></item><item xsi:type=\"bus:contentTaskOptionSearchPathSingleObjectArray\"><name>cleanupContentContext</name>"
				+ "<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:searchPathSingleObject[1]\"><item xsi:type=\"bus:searchPathSingleObject\">"
				+ "/content/folder[@name='" + folder + "']</item></value></item>" + String.join("", options) + "</options></cm1:run>"));
	}

	/** runs the background task at once, as an administrator does with cmtasks */
	private static void runNow(String task) throws Exception
	{
		send("<bus:manageBackgroundTasks><stopTask name=\"" + task + "\"/></bus:manageBackgroundTasks>");
		send("<bus:manageBackgroundTasks><startTask name=\"" + task + "\"/></bus:manageBackgroundTasks>");
	}

	private static String uriOf(File folder)
	{
		return "file://" + folder.getAbsolutePath();
	}

	private static Document send(String body) throws Exception
	{
		Document response = post(String.format(ENVELOPE, cam(passport), body));
		assertEquals(response.getDocumentElement().getTextContent(), 200, status);
		return response;
	}

	private static String query(String search, String property)
	{
		return "<bus:query><search xsi:type=\"bus:searchPathMultipleObject\">" + search + "</search><properties xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"bus:propEnum\">" + property + "</item></properties><sortBy xsi:type=\"SOAP-ENC:Array\"/>"
				+ "<options xsi:type=\"bus:queryOptions\"/></bus:query>";
	}

	/** gives the new object's search path */
	private static String add(String parent, String objectClass, String name, String properties) throws Exception
	{
		Document added = send("<bus:add><search xsi:type=\"bus:searchPathSingleObject\">" + parent + "</search><objects xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"bus:" + objectClass + "\"><defaultName xsi:type=\"bus:tokenProp\"><value xsi:type=\"xsd:string\">" + name
				+ "</value></defaultName>" + properties + "</item></objects><options xsi:type=\"bus:addOptions\"><returnProperties xsi:type=\"SOAP-ENC:Array\">"
				+ "<item xsi:type=\"bus:propEnum\">searchPath</item></returnProperties></options></bus:add>");
		return text(added, "//addResult/item/searchPath/value");
	}
}
