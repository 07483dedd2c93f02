/*
 * Tests the content manager end to end, with all tests sharing one server: a class rule supplies a
 * temporary home folder, the @BeforeClass method starts the server there through
 * StartedContentManager, and the @AfterClass method stops it. Requests are SOAP envelopes built
 * from ENVELOPE by logon, query and queryBody, and are sent with post. The tests check the static
 * status and headers right after each post, and read the answers through the XPath helpers text
 * and texts. The main-method test instead launches a separate JVM and polls its output file for up
 * to two minutes for the running message.
 */
package com.norbevia.p2pd;

import static com.norbevia.p2pd.StartedContentManager.ENVELOPE;
import static com.norbevia.p2pd.StartedContentManager.headers;
import static com.norbevia.p2pd.StartedContentManager.post;
import static com.norbevia.p2pd.StartedContentManager.status;
import static com.norbevia.p2pd.StartedContentManager.text;
import static com.norbevia.p2pd.StartedContentManager.texts;
import static com.norbevia.p2pd.StartedContentManager.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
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

/**
 * Starts the content manager in the dispatcher stand-in on a new Derby store and install root,
 * then logs on and queries it over SOAP as the tools do; and starts it alone by its main method.
 */
public class ContentManagerStartTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception
	{
		StartedContentManager.start(home.getRoot());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		StartedContentManager.stop();
	}

	@Test
	public void logonGivesPassportAndQueryReturnsRootAndInitialObjects() throws Exception
	{
		assertEquals(200, ((HttpURLConnection) new URL(url + "?sc=true").openConnection()).getResponseCode());

		String passport = text(post(logon("secret")), "//CAMPassport/id");
		assertEquals(200, status);
		assertTrue(passport.length() > 0);

		Document root = post(query(passport, "/"));
		assertEquals(200, status);
		assertEquals(Arrays.asList("/"), texts(root, "//queryResult/item/searchPath/value"));
		assertEquals("root", text(root, "//queryResult/item/objectClass/value"));
		assertEquals("/", text(root, "//queryResult/item/defaultName/value"));
		assertTrue(text(root, "//queryResult/item/storeID/value").length() > 0);

		Document children = post(query(passport, "/*"));
		assertEquals(200, status);
		assertEquals(Arrays.asList("/adminFolder", "/capability", "/configuration", "/content", "/directory", "/folder"),
				sorted(texts(children, "//queryResult/item/searchPath/value")));
		assertEquals(Arrays.asList("Administration", "Capability", "Configuration", "Directory", "Public Folders", "home"),
				sorted(texts(children, "//queryResult/item/defaultName/value")));
		assertEquals(Arrays.asList("adminFolder", "capability", "configuration", "content", "directory", "folder"),
				sorted(texts(children, "//queryResult/item/objectClass/value")));
	}

	@Test
	public void logonAndQueryAtTheDispatchEntryGetTheContentManagersAnswersThroughTheClientsPipe() throws Exception
	{
		String body = "name(//*[name()='SOAP-ENV:Body']/*)";
		Document direct = post(logon("secret"));
		assertEquals(200, status);
		Document piped = post(url + "/dispatch", logon("secret"));
		assertEquals(200, status);
		// the pipe adds the content manager's headers to the dispatcher's own: its Date beside the dispatcher's
		assertEquals(2, headers.get("Date").size());
		assertEquals(text(direct, body), text(piped, body));
		for (Document logon : Arrays.asList(direct, piped))
			assertEquals(text(logon, "//CAMPassport/id"), text(logon, "//setCookieVars/item[name='cam_passport']/value"));
		String passport = text(piped, "//CAMPassport/id");
		assertTrue(passport.length() > 0);

		Document query = post(url + "/dispatch", query(passport, "/*"));
		assertEquals(200, status);
		assertEquals(6, texts(query, "//queryResult/item").size());
		assertTrue(query.isEqualNode(post(query(passport, "/*"))));
	}

	@Test
	public void startLogsNoExceptionAndReadsEverySubscription() throws Exception
	{
		String log = new String(Files.readAllBytes(new File(home.getRoot(), "logs/cmserver.log").toPath()), StandardCharsets.UTF_8);
		assertFalse(log, log.contains("Exception"));
		assertFalse(log, log.contains("CM-SYS-5031"));
	}

	@Test
	public void wrongPasswordGivesTheCAMFaultAndQueryWithoutPassportTheCAMRequiredFault() throws Exception
	{
		Document wrong = post(logon("wrong"));
		assertEquals(500, status);
		assertEquals("cmAuthenticateFailed", text(wrong, "//Fault//errorCode"));
		assertEquals("camAuthUserRecoverable", text(wrong, "//Fault//exception/errorCodeString"));
		assertEquals("", text(wrong, "//CAMPassport/id"));

		Document anonymous = post(String.format(ENVELOPE, "", queryBody("/")));
		assertEquals(500, status);
		assertEquals("cmCAMRequired", text(anonymous, "//errorDetailDocument/errorCode"));
		assertEquals(0, texts(anonymous, "//queryResult/item").size());
	}

	@Test
	public void queryWithAnUnsignedConfigurationServiceSectionGetsTheTrustFault() throws Exception
	{
		String protect = "<CAMProtect><serviceId>CAMconfig</serviceId><trustedValue>unsigned</trustedValue></CAMProtect>";
		Document unsigned = post(String.format(ENVELOPE, protect, queryBody("/")));
		assertEquals(500, status);
		assertEquals("cmFailedTrusted", text(unsigned, "//errorDetailDocument/errorCode"));
		assertEquals(0, texts(unsigned, "//queryResult/item").size());
	}

	@Test
	public void mainStartsTheContentManagerOnTheInstallRootItIsGiven() throws Exception
	{
		// an install root with the shipped configuration and a logs folder; the web application on the class path
		File root = home.newFolder("standalone");
		StartedContentManager.copyFolder(new File("../../com.norbevia/src/main/configuration"), new File(root, "configuration"));
		new File(root, "logs").mkdir();
		File out = new File(root, "main.out");
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				new File("../../com.norbevia/src/main/webapp").getPath() + File.pathSeparator + System.getProperty("java.class.path"),
				"-Dcm.home=" + root, "-Dderby.system.home=" + new File(root, "data"), "com.norbevia.cm.server.ContentManager")
				.redirectErrorStream(true).redirectOutput(out).start();
		try
		{
			long end = System.currentTimeMillis() + 120000;
			String text = "";
			while (!text.contains("Content Manager is running.") && main.isAlive() && System.currentTimeMillis() < end)
			{
				Thread.sleep(500);
				text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			}
			assertTrue(text, text.contains("Content Manager is running."));
		}
		finally
		{
			main.destroy();
			main.waitFor();
		}
	}

	private static String logon(String password)
	{
		return String.format(ENVELOPE, "", "<bus:logon><credentials xsi:type=\"xsd:string\">"
				+ "&lt;credential&gt;&lt;namespace&gt;Local&lt;/namespace&gt;&lt;username&gt;admin&lt;/username&gt;"
				+ "&lt;password&gt;" + password + "&lt;/password&gt;&lt;/credential&gt;</credentials></bus:logon>");
	}

	private static String query(String passport, String search)
	{
		return String.format(ENVELOPE, "<CAM><CAMPassport><id>" + passport + "</id></CAMPassport></CAM>", queryBody(search));
	}

	private static String queryBody(String search)
	{
		return "<bus:query><search>" + search + "</search><properties><item>searchPath</item><item>defaultName</item>"
				+ "<item>objectClass</item><item>storeID</item></properties><sortBy/><options/></bus:query>";
	}

	private static List<String> sorted(List<String> list)
	{
		Collections.sort(list);
		return list;
	}
}
