/*
 * Runs CRConfig -e in a JVM of its own on an empty temporary install root, then checks the exit
 * code, the export file and the response CSV that the console writes under logs. One test starts
 * with no configuration at all; the other plants the shipped cogstartup.xml with one value made
 * invalid. crconfig starts the process and blocks until it ends, and response reads the CSV so it
 * can serve as the assertion message.
 */
package com.norbevia.crconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console export, run as the installation runs it: CRConfig -e file in a JVM of its own,
 * which ends with the console's exit code.
 */
public class CRConfigConsoleTest
{
	/**
	 * Each test gets a fresh, empty install root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File home;
	private File export;

	@Before
	public void installation()
	{
		home = folder.getRoot();
		export = new File(home, "export.xml");
	}

	@Test
	public void exportWritesTheConfigurationOfAFreshInstallation() throws Exception
	{
		// response() is passed as the message, so a wrong exit code shows what the console logged.
		assertEquals(response(), 0, crconfig("-e", export.getPath()));

		// The root started with no configuration folder, so this file was created during the
		// export run.
		assertTrue("default configuration created", new File(home, "configuration/cogstartup.xml").exists());
		Element root = new SAXReader().read(export).getRootElement();
		assertEquals("parameters", root.getName());
		// Children are matched by local name, so the check does not depend on the namespace
		// prefixes in the export.
		assertEquals("http://localhost:9300/p2pd/servlet/dispatch", root.selectSingleNode(
				"*[@name='internalDispatcher']/*[local-name()='value']").getText());
		assertTrue(response().trim().endsWith("\"End\""));
	}

	@Test
	public void aValueThatIsNotValidStopsTheExport() throws Exception
	{
		InputStream in = getClass().getResourceAsStream("/config/cogstartup.xml");
		// The \A delimiter makes Scanner return the whole stream as one token.
		String shipped = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		File configuration = new File(home, "configuration");
		configuration.mkdirs();
		// The full dispatcher URL is replaced by a bare host and port, leaving out the scheme and
		// the path.
		Files.write(new File(configuration, "cogstartup.xml").toPath(), shipped.replace(
				"http://localhost:9300/p2pd/servlet/dispatch", "localhost:9300").getBytes(StandardCharsets.UTF_8));

		// Exit code 2 and no export file show that the check stops the run before the file is
		// written.
		assertEquals(response(), 2, crconfig("-e", export.getPath()));
		assertFalse(export.exists());
		assertTrue(response(), response().contains("ERROR, \"[Checking the values]\""));
	}

	private int crconfig(String... args) throws Exception
	{
		// Uses the java executable, library path and classpath of the test JVM, with cm.home
		// pointing at the temporary root; CRConfig is named as a class of the default package.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dcm.home=" + home, "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), "CRConfig"));
		command.addAll(Arrays.asList(args));
		// Standard output and error both go to console.out, so the child never blocks on an unread
		// pipe; waitFor returns its exit code.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(home, "console.out")).start().waitFor();
	}

	private String response() throws Exception
	{
		File csv = new File(home, "logs/cogconfig_response.csv");
		// Returns an empty string when no response file was written, so building a message never
		// fails on a missing file.
		return csv.exists() ? new String(Files.readAllBytes(csv.toPath()), "UTF-8") : "";
	}
}
