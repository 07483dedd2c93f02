package com.norbevia.cm.deployment;

import static org.junit.Assert.assertFalse;

import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentExportArchiveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void unloadConfiguration() {
		ConfigurationFactory.resetConfig();
	}

	/**
	 * An XML entry written while a data entry holds the zip is copied in when that entry closes;
	 * when the copy fails (here on a name already in the zip), the archive is still deleted.
	 */
	@Test(timeout = 10000)
	public void deleteAfterAFailedCopyOfAWaitingEntryRemovesTheArchive() throws Exception {
		ConfigurationFactory.setConfig((IConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConfiguration.class }, (proxy, method, args) -> folder.getRoot().getPath()));
		DeploymentExportArchive archive = new DeploymentExportArchive("failed", null, false);
		OutputStream data = archive.openStream("", "a.xml", true);
		PrintWriter xml = archive.openXMLStream("a.xml", false);
		xml.close();
		try {
			data.close();
		} catch (IOException expected) {
		}

		archive.delete();

		assertFalse(new File(folder.getRoot(), "failed.zip").exists());
	}
}
