package com.norbevia.crconfig.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.CnfgConsoleClient;
import com.norbevia.crconfig.ICnfgTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration tool's load, edit and save: the shipped configuration is loaded into the model
 * of the UI document, a value is changed and a credential set, the save tasks write
 * cogstartup.xml, and the file reads back into the tool and into the configuration API the server
 * reads it with; a value refused while editing and a credential encrypted with other keys do not
 * keep the configuration from being saved; the network store's driver and URL of the content store
 * are saved as read, and not written while empty.
 */
public class DataManagerSaveTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File home;

	@Before
	public void installation()
	{
		home = folder.getRoot();
		// DataManager takes the install root from cm.home, so each test starts on an empty root.
		System.setProperty("cm.home", home.getPath());
	}

	@Test
	public void editedValuesAreSavedAndReadBackWithTheCredentialEncrypted() throws Exception
	{
		DataManager dm = DataManager.getInstance();
		assertTrue("default configuration created", dm.checkConfigurationFiles());
		dm.getConfig();
		assertEquals("Arial", dm.findParm("defaultFont").getValue());

		dm.findParm("defaultFont").setValue("Verdana");
		Parameter user = dm.findFolder("Content Store", true).findParm("user");
		// setValue returns false for a value it refuses.
		assertTrue(user.setValue(CredentialParameter.buildCredentials("cm", "s3cret")));
		assertTrue(dm.isConfigDirty());

		assertSaved(dm);
		// A successful save clears the dirty flag.
		assertFalse(dm.isConfigDirty());

		Element root = new SAXReader().read(new File(home, "configuration/cogstartup.xml")).getRootElement();
		assertEquals("Verdana", value(root, "defaultFont").getText());
		Element credential = value(root, "user");
		assertEquals("true", credential.attributeValue("encrypted"));
		// The password must not appear in the file as plain text.
		assertFalse(credential.getText().contains("s3cret"));
		// the server's configuration API decrypts what the tool encrypted
		String cm = CCLConfigurationFactory.createConfiguration().getValue("CM", true);
		assertTrue(cm, cm.contains("<username>cm</username>") && cm.contains("<password>s3cret</password>"));

		// Reloads from the saved file, so the checks below test the file and not the model already
		// in memory.
		dm.getConfig();
		assertEquals("Verdana", dm.findParm("defaultFont").getValue());
		CredentialParameter read = (CredentialParameter) dm.findFolder("Content Store", true).findParm("user");
		assertEquals("cm", read.getUsername());
		assertEquals("s3cret", read.getPassword());
	}

	@Test
	public void aValueRefusedInTheTableLeavesTheParameterAsItWasAndTheConfigurationSaves() throws Exception
	{
		DataManager dm = DataManager.getInstance();
		dm.checkConfigurationFiles();
		dm.getConfig();
		Parameter uri = dm.findParm("internalDispatcher");
		// Kept to show that a refused value leaves the parameter unchanged.
		Object valid = uri.getValue();

		// "99x9" is not a port, so the URL is refused.
		assertFalse(uri.setValue("http://localhost:99x9/p2pd/servlet/dispatch"));
		assertEquals(valid, uri.getValue());
		// what the table does with a value refused by a parameter that kept its own
		uri.setBadValue();
		assertSaved(dm);
		// The file holds the value the parameter kept, not the refused one.
		assertEquals(valid.toString(), value(new SAXReader().read(new File(home, "configuration/cogstartup.xml")).getRootElement(), "internalDispatcher").getText());
	}

	@Test
	public void aCredentialEncryptedWithOtherKeysIsSeenByTheStartUpCheckAndSavesOnceEnteredAgain() throws Exception
	{
		File other = folder.newFolder("other");
		// The credential is first encrypted under a second root, whose keys differ from those of
		// home.
		System.setProperty("cm.home", other.getPath());
		DataManager dm = DataManager.getInstance();
		dm.checkConfigurationFiles();
		dm.getConfig();
		assertTrue(dm.findFolder("Content Store", true).findParm("user").setValue(CredentialParameter.buildCredentials("cm", "s3cret")));
		assertSaved(dm);
		// this install root gets the configuration, with keys of its own
		new File(home, "configuration").mkdirs();
		Files.copy(new File(other, "configuration/cogstartup.xml").toPath(), new File(home, "configuration/cogstartup.xml").toPath());
		System.setProperty("cm.home", home.getPath());
		// Drops the keys loaded for the other root, so home's keys are used from here on.
		dm.resetCryptoHandles();
		dm.checkConfigurationFiles();
		dm.getConfig();

		Parameter user = dm.findFolder("Content Store", true).findParm("user");
		// The credential cannot be decrypted with these keys and is marked bad.
		assertTrue(user.isBadValue());
		// the Java running is the one validated last: only the keys can make the start-up check fail
		dm.updateJavaPropFile();
		assertEquals("the keys do not match", DataManager.JAVA_CRYPTOKEYS_MISMATCH, dm.lightCurrentJavaValidation());
		ArrayList lErrors = new ArrayList();
		// The heavy check reports the same mismatch and adds exactly one error.
		assertEquals(DataManager.JAVA_CRYPTOKEYS_MISMATCH, dm.heavyCurrentJavaValidation(DataManager.JAVA_CRYPTOKEYS_MISMATCH, lErrors));
		assertEquals(1, lErrors.size());
		// Entering the credential again encrypts it with this root's keys.
		assertTrue(user.setValue(CredentialParameter.buildCredentials("cm", "n3w")));
		assertSaved(dm);
		dm.resetCryptoHandles();
		dm.getConfig();
		assertEquals("n3w", ((CredentialParameter) dm.findFolder("Content Store", true).findParm("user")).getPassword());
		// 0 once the saved file matches this root's keys.
		assertEquals(0, dm.lightCurrentJavaValidation());
	}

	@Test
	public void theNetworkStoreParametersAreKeptAndWrittenOnlyWhenGiven() throws Exception
	{
		DataManager dm = DataManager.getInstance();
		dm.checkConfigurationFiles();
		dm.getConfig();
		// Saved straight from the defaults, where the driver is empty.
		assertSaved(dm);
		File startup = new File(home, "configuration/cogstartup.xml");
		assertNull("left empty, not written", value(new SAXReader().read(startup).getRootElement(), "CMDbDriverDerby"));
		// the two parameters as the README gives them, after the store's name
		String text = new String(Files.readAllBytes(startup.toPath()), "UTF-8");
		// The offset just past the end of the parameter named "name", where the two parameters are
		// inserted.
		int name = text.indexOf("</crn:parameter>", text.indexOf("<crn:parameter name=\"name\">")) + "</crn:parameter>".length();
		Files.write(startup.toPath(), (text.substring(0, name)
				+ "<crn:parameter name=\"CMDbDriverDerby\"><crn:value xsi:type=\"xsd:string\">org.apache.derby.jdbc.ClientDriver</crn:value></crn:parameter>"
				+ "<crn:parameter name=\"CMDatabaseDerby\"><crn:value xsi:type=\"xsd:string\">jdbc:derby://localhost:1537/{databaseName};create=true</crn:value></crn:parameter>"
				+ text.substring(name)).getBytes("UTF-8"));

		// Reloads so the model holds the inserted values before the next save.
		dm.getConfig();
		assertSaved(dm);
		Element root = new SAXReader().read(startup).getRootElement();
		assertEquals("org.apache.derby.jdbc.ClientDriver", value(root, "CMDbDriverDerby").getText());
		assertEquals("jdbc:derby://localhost:1537/{databaseName};create=true", value(root, "CMDatabaseDerby").getText());
	}

	@Test
	public void anInstanceNamedWithThreeDashesSavesAFileThatReadsBack() throws Exception
	{
		DataManager dm = DataManager.getInstance();
		dm.checkConfigurationFiles();
		dm.getConfig();
		// the name goes into an XML comment, which may hold no "--"
		dm.findFolder("Content Store", true).setName("Content---Store");
		assertSaved(dm);
		// Parsing throws if the saved comment holds "--", so a read without error is the check.
		new SAXReader().read(new File(home, "configuration/cogstartup.xml"));
	}

	private static void assertSaved(DataManager dm) throws Exception
	{
		List tasks = new ArrayList();
		// Validation, encryption, the check of encrypted data and then the save, one after the
		// other.
		dm.createValidationTask(tasks);
		dm.createCryptoTask(tasks);
		dm.createCheckEncryptedDataTask(tasks);
		dm.createSaveConfigTask(tasks);
		final ICnfgTask[] save = (ICnfgTask[]) tasks.toArray(new ICnfgTask[tasks.size()]);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		boolean saved = new CnfgActionEngine().run(new CnfgAction() {
			public ICnfgTask[] getTasks() { return save; }
		}, new CnfgConsoleClient(new OutputStreamWriter(response, "UTF-8")));
		// The console response is the message, so a failure shows which task failed.
		assertTrue(response.toString("UTF-8"), saved);
	}

	private static Element value(Element root, String name)
	{
		// local-name() matches whatever namespace prefix the file uses; the result is null when
		// the parameter is not in the file.
		return (Element) root.selectSingleNode("//*[local-name()='parameter' and @name='" + name + "']/*[local-name()='value']");
	}
}
