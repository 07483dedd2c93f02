/*
 * Runs the packaged application in a child JVM through the Equinox launcher, with its OSGi console
 * on standard input. It polls the console's ss listing until the core and browser bundles are
 * active. It then checks that every expected bundle is present and none is left only installed,
 * stops the application container, and expects a zero exit code and no error entries in the
 * workspace log. A daemon thread copies all process output into a buffer, which the polling and
 * the failure messages read.
 */
package com.norbevia.cm.cmtools.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the installed application (target/cmtools, made by the package phase) as the README
 * does, under Xvfb where there is no display, and follows it through the OSGi console.
 */
public class ApplicationIT {

	private static final File INSTALL = new File("target/cmtools");
	/**
	 * Matches an ss line and captures the state and the symbolic name up to the first underscore.
	 * "7 ACTIVE a.b_q" gives a.b with ACTIVE, and a name that itself holds an underscore is cut
	 * there.
	 */
	private static final Pattern BUNDLE_STATE = Pattern.compile("\\d+\\s+(INSTALLED|RESOLVED|STARTING|ACTIVE|STOPPING)\\s+(\\S+?)_\\S+");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A StringBuffer, because the reader thread appends to it while the test thread reads and
	 * matches on it.
	 */
	private final StringBuffer output = new StringBuffer();

	@Test(timeout = 300000)
	public void workbenchOpensWithEveryBundleResolvedAndClosesCleanly() throws Exception {
		List<String> command = new ArrayList<String>();
		if (System.getenv("DISPLAY") == null) {
			// Without a display and without xvfb-run the test is skipped, not failed; with -a,
			// xvfb-run picks a free server number.
			Assume.assumeTrue("no display and no xvfb-run", new File("/usr/bin/xvfb-run").canExecute());
			command.add("/usr/bin/xvfb-run");
			command.add("-a");
		}
		File configuration = tmp.newFolder("configuration");
		File workspace = tmp.newFolder("workspace");
		// Only config.ini is copied into a fresh configuration area, so the run leaves the
		// installed configuration untouched.
		Files.copy(new File(INSTALL, "configuration/config.ini").toPath(), new File(configuration, "config.ini").toPath());
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-jar");
		command.add(new File(INSTALL, "plugins/org.eclipse.equinox.launcher.jar").getAbsolutePath());
		for (String arg : new String[] { "-configuration", configuration.getPath(), "-data", workspace.getPath(), "-consoleLog", "-console" }) {
			command.add(arg);
		}

		// Standard error is merged into standard output so that one reader thread captures both.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		collectOutput(process.getInputStream());
		OutputStream console = process.getOutputStream();
		try {
			// the workbench has opened its first window once the core plug-in (started by the window
			// advisor) and the browser plug-in (whose views the first perspective shows) are active
			Map<String, String> states = new HashMap<String, String>();
			long deadline = System.currentTimeMillis() + 120000;
			while (!("ACTIVE".equals(states.get("com.norbevia.cm.cmtools.core")) && "ACTIVE".equals(states.get("com.norbevia.cm.cmbrowser")))) {
				// Each round fails at once if the process has died or the two-minute deadline has
				// passed, well inside the five-minute test timeout.
				assertTrue("the workbench did not come up:\n" + output, process.isAlive() && System.currentTimeMillis() < deadline);
				send(console, "ss");
				// Waits before parsing so the reply to this ss can reach the buffer; older
				// listings stay in it, but newer lines overwrite their states.
				Thread.sleep(3000);
				states = bundleStates();
			}
			for (String plugin : new String[] { "cmbrowser", "cmdiagnostics", "cmqueues", "cmsize", "cmtasks", "cmtester", "cmtools.core", "cmtools.rcp", "cmtop", "cmtop.core", "cmtrace" }) {
				assertTrue(plugin + " not installed", states.containsKey("com.norbevia.cm." + plugin));
			}
			assertFalse("unresolved bundles: " + states, states.containsValue("INSTALLED"));

			// stopping the application container stops the application, which closes the workbench
			send(console, "stop org.eclipse.equinox.app");
			// waitFor with a timeout returns false instead of blocking forever if stopping the
			// container does not end the process.
			assertTrue("the application did not stop:\n" + output, process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(output.toString(), 0, process.exitValue());
		} finally {
			// Kills the child processes first, since under xvfb-run the JVM is a child of the
			// started process and could outlive it.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
		File log = new File(workspace, ".metadata/.log");
		String logText = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
		// Severity 4 in a log entry header marks an error, and MULTILINE lets ^ match at each line
		// start; a missing log counts as having no errors.
		assertFalse(logText, Pattern.compile("^!ENTRY \\S+ 4 ", Pattern.MULTILINE).matcher(logText).find());
	}

	private void collectOutput(final InputStream in) {
		Thread reader = new Thread() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int read; (read = in.read(buffer)) != -1;) {
						output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
					}
				} catch (Exception e) {
					// the process has ended
				}
			}
		};
		// A daemon thread, so a reader still blocked on the stream does not keep the test JVM
		// running.
		reader.setDaemon(true);
		reader.start();
	}

	private static void send(OutputStream console, String line) throws Exception {
		// The console runs a command when it reads the newline, and the flush pushes it through
		// the pipe at once.
		console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		console.flush();
	}

	/** The latest state the console showed for each bundle. */
	private Map<String, String> bundleStates() {
		Map<String, String> states = new HashMap<String, String>();
		Matcher matcher = BUNDLE_STATE.matcher(output);
		while (matcher.find()) {
			// Later matches overwrite earlier ones for the same name, which is why the map ends up
			// holding each bundle's latest state.
			states.put(matcher.group(2), matcher.group(1));
		}
		return states;
	}
}
