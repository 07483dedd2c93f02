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
import java.util.Collections;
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
 * Starts the content manager in the dispatcher stand-in on a new Derby store and install root,
 * then logs on and queries it over SOAP as the tools do.
 */
public class ContentManagerStartTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static final String ENVELOPE = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><SOAP-ENV:Header><bus:biBusHeader>%s</bus:biBusHeader>"
			+ "</SOAP-ENV:Header><SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	private static Server server;
	private static String url;
	private static int status;

	@BeforeClass
	public static void start() throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// the shipped configuration, with the dispatcher and content manager URLs on this port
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
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			server.stop();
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
		assertEquals(Arrays.asList("/adminFolder", "/capability", "/configuration", "/content", "/directory"),
				sorted(texts(children, "//queryResult/item/searchPath/value")));
		assertEquals(Arrays.asList("Administration", "Capability", "Configuration", "Directory", "Public Folders"),
				sorted(texts(children, "//queryResult/item/defaultName/value")));
		assertEquals(Arrays.asList("adminFolder", "capability", "configuration", "content", "directory"),
				sorted(texts(children, "//queryResult/item/objectClass/value")));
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

	private static Document post(String request) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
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

	private static List<String> sorted(List<String> list)
	{
		Collections.sort(list);
		return list;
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
