package com.norbevia.crconfig.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.CnfgConsoleClient;
import com.norbevia.crconfig.ICnfgTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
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
 * reads it with.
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
		assertTrue(user.setValue(CredentialParameter.buildCredentials("cm", "s3cret")));
		assertTrue(dm.isConfigDirty());

		List tasks = new ArrayList();
		dm.createValidationTask(tasks);
		dm.createCryptoTask(tasks);
		dm.createSaveConfigTask(tasks);
		final ICnfgTask[] save = (ICnfgTask[]) tasks.toArray(new ICnfgTask[tasks.size()]);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		boolean saved = new CnfgActionEngine().run(new CnfgAction() {
			public ICnfgTask[] getTasks() { return save; }
		}, new CnfgConsoleClient(new OutputStreamWriter(response, "UTF-8")));
		assertTrue(response.toString("UTF-8"), saved);
		assertFalse(dm.isConfigDirty());

		Element root = new SAXReader().read(new File(home, "configuration/cogstartup.xml")).getRootElement();
		assertEquals("Verdana", value(root, "defaultFont").getText());
		Element credential = value(root, "user");
		assertEquals("true", credential.attributeValue("encrypted"));
		assertFalse(credential.getText().contains("s3cret"));
		// the server's configuration API decrypts what the tool encrypted
		String cm = CCLConfigurationFactory.createConfiguration().getValue("CM", true);
		assertTrue(cm, cm.contains("<username>cm</username>") && cm.contains("<password>s3cret</password>"));

		dm.getConfig();
		assertEquals("Verdana", dm.findParm("defaultFont").getValue());
		CredentialParameter read = (CredentialParameter) dm.findFolder("Content Store", true).findParm("user");
		assertEquals("cm", read.getUsername());
		assertEquals("s3cret", read.getPassword());
	}

	private static Element value(Element root, String name)
	{
		return (Element) root.selectSingleNode("//*[local-name()='parameter' and @name='" + name + "']/*[local-name()='value']");
	}
}
