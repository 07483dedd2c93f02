/*
 * Stand-in for the dispatcher, the host program of the content manager: an embedded Jetty that
 * serves the ContentManager servlet (which starts itself: CMStartStandAlone=true) at
 * http://localhost:<port>/p2pd/servlet, the REST servlet under /p2pd/servlet/cm/1.0/* and
 * /p2pd/cm/1.0/*, the client's get-data route under /p2pd/servlet/gd and /gdi, the SOAP entry
 * /p2pd/servlet/dispatch through the client's pipe, and the search service stand-in at /bi/v1.
 * Like the dispatcher it starts the logging of its services first, its sign-in service registers
 * its namespaces (the built-in one and its own) as active with the content manager once that runs,
 * and it tells the content manager when all its services are up.
 *
 * Settings (system properties):
 *   p2pd.port     the port (default 9300; the configuration's dispatcher URLs name the same port)
 *   cm.home       the install root (default target/cm-home beside this class); the configuration,
 *                 the war build files and the upgrade templates (bin) shipped with the server are
 *                 copied into it where it has none, its folders logs, temp, deployment, bin and
 *                 data (the Derby home) are created, and the service launcher
 *                 bin/cogbootstrapservice is written
 *   p2pd.webapp   the server's web application folder (default com.norbevia/src/main/webapp of
 *                 the checkout this class was built in); its configuration, war and bin
 *                 folders lie beside it
 */
package com.norbevia.p2pd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cm.rest.Objects;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.ContentManagerLifecycleHandler;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFControl;

public class Dispatcher
{
	private static final String SIGN_IN_SERVICE = "CAMSASVC";

	public static void main(String[] args) throws Exception
	{
		start().join();
	}

	/**
	 * Prepares the install root and starts the server; returns once the content manager's start
	 * has run.
	 */
	public static Server start() throws Exception
	{
		File target = new File(Dispatcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		int port = Integer.getInteger("p2pd.port", 9300);
		File home = new File(System.getProperty("cm.home", new File(target, "cm-home").getPath())).getAbsoluteFile();
		File webapp = new File(System.getProperty("p2pd.webapp",
				new File(target, "../../../com.norbevia/src/main/webapp").getPath())).getCanonicalFile();

		for (String shipped : new String[] { "configuration", "war", "bin" })
			prepareInstallRoot(home, new File(webapp.getParentFile(), shipped));
		for (String folder : new String[] { "logs", "temp", "deployment", "data" })
			Files.createDirectories(new File(home, folder).toPath());
		prepareServiceFiles(home, webapp);
		System.setProperty("cm.home", home.getPath());
		if (System.getProperty("derby.system.home") == null)
			System.setProperty("derby.system.home", new File(home, "data").getPath());
		// the dispatcher starts the logging of the services it hosts
		LogIPFConfigure.serverInit(CCLConfigurationFactory.getInstance());
		LogIPFControl.start();

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/p2pd");
		context.setResourceBase(webapp.getPath());
		ServletHolder cm = new ServletHolder(ContentManager.class);
		cm.setInitParameter("CMStartStandAlone", "true");
		cm.setInitOrder(1);
		context.addServlet(cm, "/servlet/*");
		ServletHolder rest = new ServletHolder(Objects.class);
		context.addServlet(rest, "/servlet/cm/1.0/*");
		context.addServlet(rest, "/cm/1.0/*");
		String contentManager = "http://localhost:" + port + "/p2pd/servlet";
		ServletHolder getData = new ServletHolder(new GetDataServlet(contentManager));
		context.addServlet(getData, "/servlet/gd/*");
		context.addServlet(getData, "/servlet/gdi/*");
		context.addServlet(new ServletHolder(new DispatchServlet(contentManager)), "/servlet/dispatch/*");
		ServletContextHandler search = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		search.setContextPath("/bi");
		search.addServlet(new ServletHolder(new SearchService()), "/v1/*");

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(new ContextHandlerCollection(context, search));
		server.setStopAtShutdown(true);
		server.start();
		CAMFactory crypto = new CAMFactory();
		crypto.initialize("<initializeDocument><serviceID>" + SIGN_IN_SERVICE + "</serviceID></initializeDocument>");
		TrustedRequestSession trust = crypto.createTrustedSession();
		// the built-in namespace under the name the store gave it (cmBuiltInNamespace)
		registerNamespace(connector.getLocalPort(), trust, ":", "Norbevia");
		String id = System.getProperty("com.norbevia.CAM.AAA.namespace", "Local");
		registerNamespace(connector.getLocalPort(), trust, id, id);
		new ContentManagerLifecycleHandler().allServicesStarted();
		return server;
	}

	/**
	 * As the dispatcher's sign-in service does each time it starts, registers a namespace it serves
	 * as active with the content manager by a trusted addNamespace request.
	 */
	private static void registerNamespace(int port, TrustedRequestSession trust, String id, String name) throws Exception
	{
		String request = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
				+ " xmlns:cm1=\"http://developer.norbevia.com/schemas/contentManagerService/1\">"
				+ "<SOAP-ENV:Header><bus:biBusHeader xsi:type=\"bus:biBusHeader\"></bus:biBusHeader></SOAP-ENV:Header>"
				+ "<SOAP-ENV:Body><cm1:addNamespace><parentPath>/directory</parentPath><objects><item xsi:type=\"bus:namespace\">"
				+ "<id><value>" + id + "</value></id><defaultName><value>" + name + "</value></defaultName><active><value>true</value></active>"
				+ "<capabilities><value><item>search</item></value></capabilities>"
				+ "</item></objects><options><updateAction>update</updateAction></options></cm1:addNamespace></SOAP-ENV:Body>"
				+ "</SOAP-ENV:Envelope>";
		byte[] body = trust.setMessageTrust(SIGN_IN_SERVICE, request.getBytes(StandardCharsets.UTF_8));
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + port + "/p2pd/servlet").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		http.setRequestProperty("SOAPAction", "http://developer.norbevia.com/schemas/contentManagerService/1#addNamespace");
		try (OutputStream out = http.getOutputStream())
		{
			out.write(body);
		}
		if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
			System.err.println("The sign-in namespace " + id + " could not be registered: HTTP " + http.getResponseCode());
		http.disconnect();
	}

	private static void prepareInstallRoot(File home, File shipped) throws IOException
	{
		final Path from = shipped.toPath();
		final Path to = new File(home, shipped.getName()).toPath();
		// what the configuration tool or an earlier start already wrote stays as it is
		Files.walkFileTree(from, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
			{
				Files.createDirectories(to.resolve(from.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
			{
				Path target = to.resolve(from.relativize(file).toString());
				if (!Files.exists(target))
					Files.copy(file, target);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Writes what the configuration tool runs on the install root: the launcher it starts and stops
	 * this dispatcher with (bin/cogbootstrapservice) and the location of the web application the
	 * war build file packages (war/p2pd/build.properties).
	 */
	private static void prepareServiceFiles(File home, File webapp) throws Exception
	{
		String jar = new File(Dispatcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		try (Scanner in = new Scanner(Dispatcher.class.getResourceAsStream("/cogbootstrapservice"), "UTF-8"))
		{
			Path launcher = Files.write(new File(home, "bin/cogbootstrapservice.new").toPath(),
					in.useDelimiter("\\A").next().replace("@DISPATCHER_JAR@", jar).getBytes(StandardCharsets.UTF_8));
			launcher.toFile().setExecutable(true);
			// a launcher running now (the one that started this dispatcher) reads on in the file it began with
			Files.move(launcher, new File(home, "bin/cogbootstrapservice").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Properties war = new Properties();
		war.setProperty("webapp", webapp.getPath());
		try (OutputStream out = new FileOutputStream(new File(home, "war/p2pd/build.properties")))
		{
			war.store(out, "the web application of the dispatcher on this install root");
		}
	}
}
