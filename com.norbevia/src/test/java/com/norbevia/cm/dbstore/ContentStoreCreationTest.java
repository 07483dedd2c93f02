/*
 * Builds a throwaway server home in a temporary folder and runs the content store factory's
 * start-up steps against it, then checks the outcome. The home gets the Derby scripts copied from
 * the source tree, a startup configuration whose store instance names a Derby database under
 * data/cm, and a locale file. The context class loader is swapped for one that also sees the
 * webapp source folder, and it is restored in teardown after Derby is shut down. The test asserts
 * that the static class and property constants are filled, that named lookups resolve, that
 * certain ids match fixed values, and that the system property and capacity tables hold the
 * expected rows.
 */
package com.norbevia.cm.dbstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.util.CMResourceUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Creates a content store in an empty embedded Derby database the way the server does at its first
 * start: the store factory runs the Derby scripts of the configuration folder, loads
 * cmMetadata.xml into CMCLASSES/CMPROPERTIES and reads the classes and properties back, checking
 * each property's column against the created tables.
 */
public class ContentStoreCreationTest {

	/**
	 * Each test gets a fresh root that is deleted afterwards, so no database or configuration
	 * carries over between runs.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set in installation and used by shutdown and the test to build Derby URLs. It is the same
	 * path written into the startup configuration, so the test's own connection reaches the
	 * database the factory created.
	 */
	private File database;
	/**
	 * The loader in place before the test, put back in shutdown so the URLClassLoader over the
	 * webapp folder does not outlive this test.
	 */
	private ClassLoader savedLoader;

	@Before
	public void installation() throws IOException {
		File home = folder.getRoot();
		new File(home, "bin").mkdirs();
		File configuration = new File(home, "configuration");
		File scripts = new File(configuration, "schemas/content/derby");
		scripts.mkdirs();
		// The relative path resolves against the working directory, so the test must run from the
		// module root. If that folder is missing, listFiles returns null and the loop throws
		// NullPointerException.
		for (File script : new File("src/main/configuration/schemas/content/derby").listFiles()) {
			// Files.copy without options fails on an existing target; the fresh temporary folder
			// means there is none.
			Files.copy(script.toPath(), new File(scripts, script.getName()).toPath());
		}
		database = new File(home, "data/cm");
		String ns = "xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\"";
		// Each value is inserted as raw markup, so contentManagers and CM can nest crn elements.
		// The CM instance's name parameter is the database path, which is how the factory finds
		// data/cm.
		write(new File(configuration, "cogstartup.xml"), "<crn:parameters " + ns + ">"
				+ parameter("serverLocale", "en")
				+ parameter("internalDispatcher", "http://localhost:9300/p2pd/servlet/dispatch")
				+ parameter("externalDispatcher", "http://localhost:9300/p2pd/servlet/dispatch")
				+ parameter("contentManagers", "<crn:item>http://localhost:9300/p2pd/servlet</crn:item>")
				+ parameter("temp", new File(home, "temp").getPath())
				+ parameter("encryptTemporaryFiles", "false")
				+ parameter("formatSpecificationLocation", "")
				+ parameter("defaultFont", "Arial")
				+ parameter("emailEncoding", "UTF-8")
				+ parameter("advancedProperties", "")
				+ parameter("CM", "<crn:instances name=\"database\"><crn:instance name=\"store\" class=\"Derby\">"
						+ parameter("name", database.getPath()) + "</crn:instance></crn:instances>")
				+ "</crn:parameters>");
		// Content locales en and fr, product locale en.
		write(new File(configuration, "coglocale.xml"), "<locales><supportedContentLocales><locale id=\"en\"/>"
				+ "<locale id=\"fr\"/></supportedContentLocales><supportedProductLocales><locale id=\"en\"/>"
				+ "</supportedProductLocales></locales>");
		// Set before the test creates the configuration, which reads the files under this home.
		System.setProperty("cm.home", home.getPath());

		// /WEB-INF/cm/cmMetadata.xml is read through the thread's class loader when no servlet runs
		savedLoader = Thread.currentThread().getContextClassLoader();
		// For an existing directory File.toURI ends in a slash, which URLClassLoader needs in
		// order to read the URL as a folder.
		URL webapp = new File("src/main/webapp").toURI().toURL();
		// The saved loader is the parent, so test classpath classes still resolve and the webapp
		// folder only adds resources such as WEB-INF/cm.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { webapp }, savedLoader));
		CMResourceUtils.initialize();
	}

	@After
	public void shutdown() {
		try {
			// Shuts down just this embedded database. Derby reports a successful shutdown with
			// SQLException, so the catch is the normal path, and the files are released before the
			// folder is deleted.
			DriverManager.getConnection("jdbc:derby:" + database.getPath() + ";shutdown=true");
		} catch (SQLException expected) {
			// a shut down database reports it with an exception
		}
		Thread.currentThread().setContextClassLoader(savedLoader);
		// Re-run after the original loader is back, as installation did after the swap.
		CMResourceUtils.initialize();
	}

	@Test
	public void createsTheStoreAndResolvesEveryClassAndPropertyTheCodeNames() throws Exception {
		// The configuration must exist before the factory steps below, which read it.
		ConfigurationFactory.newConfig(CCLConfigurationFactory.createConfiguration());

		// The order matters: the initial connection from the before-lock step is used to set up
		// the system property table and then closed, and only after that do the after-lock and
		// content-dependent steps run.
		Connection con = CMDbStoreFactory.initContentIndependentBeforeLock();
		CMDbStoreSysProperties.initializeSysPropTable(con);
		CMDbStoreFactory.closeInitialConnection(con);
		CMDbStoreFactory.initContentIndependentAfterLock(null);
		CMDbStoreFactory.initContentDependent(false);

		assertEquals(1, CMDbStoreFactory.dbInitializationState_);
		// getFields returns public fields only. The filter keeps static fields typed exactly
		// CMObjectClass, and the message names the field if it is still null.
		for (Field field : CMObjectClass.class.getFields()) {
			if (field.getType() == CMObjectClass.class && Modifier.isStatic(field.getModifiers())) {
				assertNotNull("CMObjectClass." + field.getName(), field.get(null));
			}
		}
		for (Field field : CMProperty.class.getFields()) {
			if (field.getType() == CMProperty.class && Modifier.isStatic(field.getModifiers())) {
				assertNotNull("CMProperty." + field.getName(), field.get(null));
			}
		}
		// properties the code looks up by name on a class
		String[][] byName = { { "account", "_userid", "_firstLogonName", "userName", "email", "givenName", "surname",
				"_license", "lastLogin", "_capabilities" }, { "namespace", "capabilities", "_capabilities" },
				{ "productCapability", "userCapability" }, { "role", "profileRank" },
				{ "session", "extendedUserCapabilities", "profileRole", "userProfileSettings" } };
		// In each row the first entry is a class name and the rest are its properties. An unknown
		// class makes getClassByName's result fail with NullPointerException in the inner loop
		// rather than with a named assertion.
		for (String[] names : byName) {
			CMObjectClass objectClass = CMDbStoreFactory.objectClasses_.getClassByName(names[0]);
			for (int i = 1; i < names.length; i++) {
				assertNotNull(names[0] + "." + names[i], objectClass.getProperty(names[i]));
			}
		}
		// ids the code's SQL names literally
		assertEquals(39, CMObjectClass.SCHEDULE.getID());
		assertEquals(111, CMObjectClass.HISTORY.getID());
		// The cast to CMDbProperty exposes the store's numeric property id.
		assertEquals(26, ((CMDbProperty) CMProperty.RECIPIENTS).getPropertyID());
		assertEquals(9, ((CMDbProperty) CMProperty.CREDENTIALNAMESPACES).getPropertyID());
		assertTrue(CMProperty._RECIPIENTS.isStoreIDBased());

		// No create attribute here, so the connection fails if the factory did not create the
		// database at that path.
		try (Connection check = DriverManager.getConnection("jdbc:derby:" + database.getPath());
				Statement stmt = check.createStatement()) {
			ResultSet rs = stmt.executeQuery("select PROPVALUE from CMSYSPROPS where CI_PROPNAME='CMSTOREVERSION'");
			assertTrue(rs.next());
			assertEquals(CMDbStoreFactory.DB_VERSION, rs.getString(1));
			// like 'dbInit%' counts every property whose name starts with dbInit; none may remain.
			rs = stmt.executeQuery("select count(*) from CMSYSPROPS where PROPNAME like 'dbInit%'");
			assertTrue(rs.next());
			assertEquals("script steps left behind", 0, rs.getInt(1));
			rs = stmt.executeQuery("select count(*) from CMCAPACITY where USAGE=4");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		}
	}

	/**
	 * The value is not escaped, so callers may pass nested markup but must not pass plain text
	 * containing & or <.
	 */
	private static String parameter(String name, String value) {
		return "<crn:parameter name=\"" + name + "\"><crn:value>" + value + "</crn:value></crn:parameter>";
	}

	/**
	 * The declaration says UTF-8 and the bytes are encoded to match. Files.write with default
	 * options creates the file or truncates an existing one.
	 */
	private static void write(File file, String xml) throws IOException {
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}
}
