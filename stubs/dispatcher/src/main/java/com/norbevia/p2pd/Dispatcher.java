/*
 * Stand-in for the dispatcher, the host program of the content manager: an embedded Jetty that
 * serves the ContentManager servlet (which starts itself: CMStartStandAlone=true) at
 * http://localhost:<port>/p2pd/servlet and the REST servlet under /p2pd/servlet/cm/1.0/*.
 *
 * Settings (system properties):
 *   p2pd.port     the port (default 9300)
 *   cm.home       the install root (default target/cm-home beside this class); the configuration
 *                 shipped with the server is copied into it when it has none, and its folders
 *                 logs, temp, deployment, bin and data (the Derby home) are created
 *   p2pd.webapp   the server's web application folder (default 001_norbevia/src/main/webapp of
 *                 the checkout this class was built in); its configuration folder lies beside it
 */
package com.norbevia.p2pd;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.norbevia.cm.rest.Objects;
import com.norbevia.cm.server.ContentManager;

public class Dispatcher
{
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
				new File(target, "../../../001_norbevia/src/main/webapp").getPath())).getCanonicalFile();

		prepareInstallRoot(home, new File(webapp.getParentFile(), "configuration"));
		System.setProperty("cm.home", home.getPath());
		if (System.getProperty("derby.system.home") == null)
			System.setProperty("derby.system.home", new File(home, "data").getPath());

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/p2pd");
		context.setResourceBase(webapp.getPath());
		ServletHolder cm = new ServletHolder(ContentManager.class);
		cm.setInitParameter("CMStartStandAlone", "true");
		cm.setInitOrder(1);
		context.addServlet(cm, "/servlet/*");
		context.addServlet(new ServletHolder(Objects.class), "/servlet/cm/1.0/*");

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(context);
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}

	private static void prepareInstallRoot(File home, File shippedConfiguration) throws IOException
	{
		final Path from = shippedConfiguration.toPath();
		final Path to = new File(home, "configuration").toPath();
		if (!Files.exists(to))
		{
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
					Files.copy(file, to.resolve(from.relativize(file).toString()));
					return FileVisitResult.CONTINUE;
				}
			});
		}
		for (String folder : new String[] { "logs", "temp", "deployment", "bin", "data" })
			Files.createDirectories(new File(home, folder).toPath());
	}
}
