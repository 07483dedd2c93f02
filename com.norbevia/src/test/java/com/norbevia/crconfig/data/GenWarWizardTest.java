/*
 * Builds an install root that holds only the dispatcher's war build file and loads the
 * configuration through DataManager. It then drives genwarwizard the way its Finish does: it turns
 * the gateway component on in the welcome page, collects the pages valid for that choice along
 * with their parameters, and runs every task of those pages' actions in a single CnfgActionEngine
 * run. The run reports failure because the gateway has no build file, yet p2pd.war is still built
 * with the web application inside it.
 */
package com.norbevia.crconfig.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.crconfig.CnfgConsoleClient;
import com.norbevia.crconfig.ICnfgTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Build Application Files wizard (genwarwizard) as its Finish runs it: the pages of the
 * components chosen on its first page, and the genwar actions of those pages with the wizard's
 * parameters, on an install root with the shipped war build files.
 */
public class GenWarWizardTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theDispatcherWarHoldsTheWebApplicationAndTheGatewayReportsItsMissingBuildFile() throws Exception
	{
		File home = folder.getRoot();
		// cm.home points the tool at the temporary root.
		System.setProperty("cm.home", home.getPath());
		File war = new File(home, "war/p2pd");
		war.mkdirs();
		Files.copy(new File("src/main/war/p2pd/build.xml").toPath(), new File(war, "build.xml").toPath());
		Properties webapp = new Properties();
		// build.properties gives the copied build file the project's webapp sources as an absolute
		// path, so it resolves whatever the build's working directory is.
		webapp.setProperty("webapp", new File("src/main/webapp").getAbsolutePath());
		FileOutputStream out = new FileOutputStream(new File(war, "build.properties"));
		webapp.store(out, null);
		out.close();
		DataManager dm = DataManager.getInstance();
		dm.checkConfigurationFiles();
		dm.getConfig();

		dm.setWizardContent("genwarwizard");
		List content = dm.getWizardContent();
		assertNotNull("the wizard loads", content);
		// The first element is the welcome page, whose parameters choose the components.
		WizardPageData welcome = (WizardPageData) content.get(0);
		for (Object p : welcome.getWizardParamList())
		{
			// Only gateway is switched on, and setValue must accept "true".
			if (((WizardParameterData) p).getParam().getName().equals("gateway"))
				assertTrue(((WizardParameterData) p).getParam().setValue("true"));
		}
		// The second element holds the component pages; only those valid for the welcome page's
		// choices are returned.
		List pages = ((WizardComplexPageData) content.get(1)).getValidWizardPages(welcome);
		// params collects the welcome page's parameters plus those of every chosen page, so each
		// action receives all of them.
		ArrayList params = welcome.getConfigParamList();
		List<ICnfgTask> tasks = new ArrayList<ICnfgTask>();
		for (Object page : pages)
			params.addAll(((WizardPageData) page).getConfigParamList());
		// Every page's parameters are added before any action builds its tasks, so no action sees
		// a partial list.
		for (Object page : pages)
		{
			for (Object action : ((WizardPageData) page).getActions())
				tasks.addAll(Arrays.asList(((CnfgActionOld) action).getTasks(params, null)));
		}
		// All tasks go into one array and one engine run, in page order and then action order.
		final ICnfgTask[] finish = tasks.toArray(new ICnfgTask[tasks.size()]);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		boolean built = new CnfgActionEngine().run(new CnfgAction() {
			public ICnfgTask[] getTasks() { return finish; }
		}, new CnfgConsoleClient(new OutputStreamWriter(response, "UTF-8")));

		String sResponse = response.toString("UTF-8");
		// built is false because of the gateway, but the p2pd.war check below shows the
		// dispatcher's war was still produced.
		assertFalse(sResponse, built);
		assertTrue(sResponse, sResponse.contains("war/gateway/build.xml does not exist"));
		ZipFile p2pd = new ZipFile(new File(home, "p2pd.war"));
		// This entry shows the war holds the web application's content.
		assertNotNull(p2pd.getEntry("WEB-INF/cm/cmMetadata.xml"));
		p2pd.close();
	}
}
