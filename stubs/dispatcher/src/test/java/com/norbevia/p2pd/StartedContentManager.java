package com.norbevia.p2pd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.jetty.server.Server;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The content manager started in the dispatcher stand-in, on a free port, with a new Derby store
 * and install root in the given folder (the shipped configuration, where the folder has none of
 * its files, with its URLs on that port), and the SOAP posts the tests send to it. One per test class, as each class has its own JVM.
 */
final class StartedContentManager
{
	static final String ENVELOPE = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">"
			+ "<SOAP-ENV:Header><bus:biBusHeader>%s</bus:biBusHeader>"
			+ "</SOAP-ENV:Header><SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	static String url;
	/** the HTTP status and headers of the last post */
	static int status;
	static Map<String, List<String>> headers;
	private static Server server;

	private StartedContentManager()
	{
	}

	static void start(File home) throws Exception
	{
		int port = configure(home);
		System.setProperty("cm.home", home.getPath());
		System.setProperty("p2pd.port", Integer.toString(port));
		System.setProperty("com.norbevia.CAM.AAA.user", "admin");
		System.setProperty("com.norbevia.CAM.AAA.password", "secret");
		System.setProperty("com.norbevia.CAM.AAA.memberships", "::System Administrators");
		server = Dispatcher.start();
		url = "http://localhost:" + port + "/p2pd/servlet";
	}

	/** a free port, which the install root's configuration (the shipped one, where it has none of its files) then names */
	private static int configure(File home) throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		File configuration = new File(home, "configuration");
		copyFolder(new File("../../com.norbevia/src/main/configuration"), configuration);
		File startup = new File(configuration, "cogstartup.xml");
		String text = new String(Files.readAllBytes(startup.toPath()), StandardCharsets.UTF_8);
		Files.write(startup.toPath(), text.replaceAll("localhost:\\d+/", "localhost:" + port + "/").getBytes(StandardCharsets.UTF_8));
		return port;
	}

	/**
	 * The server started the README's way in a process of its own on the install root, its output in
	 * dispatcher.out there; url then names it. Returns once it answers (its listener opens after the
	 * content manager's start has run) and, if it started, a logon passes (once it has registered its
	 * sign-in namespaces).
	 */
	static Process startProcess(File home) throws Exception
	{
		int port = configure(home);
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dcm.home=" + home, "-Dp2pd.port=" + port, "-Dcom.norbevia.CAM.AAA.user=admin", "-Dcom.norbevia.CAM.AAA.password=secret",
				"-Dcom.norbevia.CAM.AAA.memberships=::System Administrators", Dispatcher.class.getName())
				.redirectErrorStream(true).redirectOutput(new File(home, "dispatcher.out")).start();
		url = "http://localhost:" + port + "/p2pd/servlet";
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(200))
		{
			try
			{
				if (((HttpURLConnection) new URL(url + "?sc=true").openConnection()).getResponseCode() == 200)
					logon();
				break;
			}
			catch (IOException | AssertionError notYet)
			{
			}
		}
		return process;
	}

	static void stop() throws Exception
	{
		if (server != null)
			server.stop();
	}

	static Document post(String request) throws Exception
	{
		return post(url, request);
	}

	static Document post(String address, String request) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// the headers the tools send with every request
		http.setRequestProperty("SOAPAction", "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/202004/");
		http.setRequestProperty("X-Norbevia-ContentManager-ToolRequest", "true");
		try (OutputStream out = http.getOutputStream())
		{
			out.write(request.getBytes(StandardCharsets.UTF_8));
		}
		status = http.getResponseCode();
		headers = http.getHeaderFields();
		try (InputStream in = (status == 200) ? http.getInputStream() : http.getErrorStream())
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	static final String LOGON = "<bus:logon><credentials xsi:type=\"xsd:string\">&lt;credentials/&gt;</credentials></bus:logon>";

	/** FormFieldVarLogon with the values the user typed into the prompt; the passport it gives */
	static String logon() throws Exception
	{
		Document logon = post(String.format(ENVELOPE, "<hdrSession xsi:type=\"bus:hdrSession\"><formFieldVars xsi:type=\"SOAP-ENC:Array\">"
				+ var("CAMNamespace", "Local") + var("CAMUsername", "admin") + var("CAMPassword", "secret") + "</formFieldVars></hdrSession>", LOGON));
		if (status != 200)
			throw new AssertionError("logon: HTTP " + status);
		return text(logon, "//CAMPassport/id");
	}

	private static String var(String name, String value)
	{
		return "<item xsi:type=\"bus:formFieldVar\"><name xsi:type=\"xsd:string\">" + name + "</name><value xsi:type=\"xsd:string\">"
				+ value + "</value></item>";
	}

	static String cam(String id)
	{
		return "<CAM xsi:type=\"bus:CAM\"><CAMPassport xsi:type=\"bus:CAMPassport\"><id xsi:type=\"xsd:string\">" + id + "</id></CAMPassport></CAM>";
	}

	static String text(Document document, String path) throws Exception
	{
		return XPathFactory.newInstance().newXPath().evaluate(path, document).trim();
	}

	static List<String> texts(Document document, String path) throws Exception
	{
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODESET);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++)
			result.add(nodes.item(i).getTextContent().trim());
		return result;
	}

	static void copyFolder(File from, File to) throws Exception
	{
		to.mkdirs();
		for (File file : from.listFiles())
		{
			if (file.isDirectory())
				copyFolder(file, new File(to, file.getName()));
			else if (!new File(to, file.getName()).exists())
				Files.copy(file.toPath(), new File(to, file.getName()).toPath());
		}
	}
}
