package com.norbevia.cm.configTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration tool's Test action on the content manager's configuration, run as the console
 * runs it (CRConfig -test in a JVM of its own): the UI document's test provider CMConfigTest is
 * loaded through ICnfgTest and its tasks check the embedded Derby content store and the archive
 * root.
 */
public class CMConfigTestActionTest
{
	/**
	 * Each test gets a fresh temporary root, so the copied configuration, the Derby store under
	 * home/data and the logs never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theStoreConnectsAndAnEmptyArchiveRootPasses() throws Exception
	{
		File home = installation("");

		// The response CSV is the failure message, so a non-zero exit code shows what the Test
		// action reported.
		assertEquals(response(home), 0, crconfig(home, "-test"));
		assertTrue(response(home), response(home).contains("SUCCESS, \"[Content store connection]\""));
		// With an empty archive root the task reports INFO, not ERROR, and the exit code stays 0.
		assertTrue(response(home), response(home).contains("INFO, \"[Archive location file system root]\", \"No archive file system root is set"));
	}

	@Test
	public void anArchiveRootThatDoesNotExistFailsTheTest() throws Exception
	{
		// The "missing" folder is never created, so the URI names a path that does not exist.
		File home = installation("file://" + new File(folder.getRoot(), "missing").getPath());

		// Only the response file is checked; the exit code for a failed task is left unasserted.
		crconfig(home, "-test");
		assertTrue(response(home), response(home).contains(
				"ERROR, \"[Archive location file system root]\", \"The archive file system root is not valid.\""));
	}

	/**
	 * The install root as the server's start prepares it, with the archive root set.
	 */
	private File installation(String archiveRoot) throws Exception
	{
		File home = folder.newFolder("home");
		// Resolved against the working directory, so the tests must run from a sibling module of
		// com.norbevia.
		final Path from = Paths.get("../com.norbevia/src/main/configuration");
		final Path to = new File(home, "configuration").toPath();
		try (Stream<Path> files = Files.walk(from))
		{
			// Files.walk yields the start directory first, and it relativizes to "", so
			// "configuration" is created before anything inside it. Parents always come before
			// their children, and copying a directory only creates an empty one.
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, to.resolve(from.relativize(file).toString()));
		}
		Path startup = to.resolve("cogstartup.xml");
		// Only the first empty value element after archiveLocationFileSchemeRoot is filled. If
		// that value is already set, the file is written back unchanged.
		Files.write(startup, new String(Files.readAllBytes(startup), StandardCharsets.UTF_8)
				.replaceFirst("(name=\"archiveLocationFileSchemeRoot\">\\s*)<crn:value/>", "$1<crn:value>" + archiveRoot + "</crn:value>")
				.getBytes(StandardCharsets.UTF_8));
		return home;
	}

	private static int crconfig(File home, String... args) throws Exception
	{
		// The child runs on the test's own java binary and class path. cm.home and
		// derby.system.home point into this test's home, so each run has its own store.
		String[] command = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dcm.home=" + home,
				"-Dderby.system.home=" + new File(home, "data"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), "CRConfig" };
		command = Stream.concat(Arrays.stream(command), Arrays.stream(args)).toArray(String[]::new);
		// Output goes to a file, not a pipe, so the child cannot stall on a full buffer. waitFor
		// returns the child's exit code.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(home, "console.out")).start().waitFor();
	}

	private static String response(File home) throws Exception
	{
		File csv = new File(home, "logs/cogconfig_response.csv");
		// Gives "" when the tool wrote no response, so the assertion message stays readable.
		return csv.exists() ? new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8) : "";
	}
}
