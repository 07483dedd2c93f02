/*
 * Drives ExportJob and ImportJob with a failed definition request and checks that neither job
 * schedules a follow-up job. The job manager is suspended and a listener records and cancels every
 * job it sees scheduled, so nothing reaches the CM. The content tree controller is a proxy whose
 * every method returns null, and the core plug-in is given an in-memory preference store before
 * each test.
 */
package com.norbevia.cm.cmbrowser.jobs;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeController;
import com.norbevia.cm.cmbrowser.ui.wizard.ExportDefinitionRequest;
import com.norbevia.cm.cmbrowser.ui.wizard.ExportWizardModel;
import com.norbevia.cm.cmbrowser.ui.wizard.ImportDefinitionRequest;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The export and import wizards' jobs when the CM turns down the definition request: no run of
 * the archive follows.
 */
public class DefinitionJobsTest {
	private final List<String> scheduled = new ArrayList<String>();
	/**
	 * Records the name of each job scheduled during a test and cancels it at once, so it cannot
	 * run after tearDown resumes the manager.
	 */
	private final IJobChangeListener listener = new JobChangeAdapter() {
		@Override
		public void scheduled(IJobChangeEvent event) {
			scheduled.add(event.getJob().getName());
			event.getJob().cancel();
		}
	};
	/**
	 * A dynamic proxy in place of the controller: each call returns null, which is fine for void
	 * and reference results but would throw for a method returning a primitive.
	 */
	private final ContentTreeController tree = (ContentTreeController) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { ContentTreeController.class }, (proxy, method, args) -> null);

	@Before
	public void setUp() {
		// the plug-in the communicator reads its settings from, as the workbench starts it
		new CMToolsCorePlugin() {
			private final IPreferenceStore store = new PreferenceStore();

			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		};
		// scheduled jobs wait, so none reaches the CM
		Job.getJobManager().suspend();
		Job.getJobManager().addJobChangeListener(listener);
	}

	@After
	public void tearDown() {
		// The listener is removed before the manager resumes, so jobs left over from this test are
		// neither recorded nor cancelled afterwards.
		Job.getJobManager().removeJobChangeListener(listener);
		Job.getJobManager().resume();
	}

	@Test
	public void aFailedExportDefinitionRunsNoExport() {
		ExportJob job = new ExportJob("Export", "/content", tree);
		job.setModel(new ExportWizardModel());
		job.setMonitor(new NullProgressMonitor());
		// The third argument passes the failure as fatal; notifyCompletion must then return
		// without scheduling anything, leaving the list empty.
		job.notifyCompletion(new ExportDefinitionRequest("/content", "Sales"), new CMToolsException("failed"), true);
		assertEquals(new ArrayList<String>(), scheduled);
	}

	@Test
	public void aFailedImportDefinitionRunsNoImport() {
		ImportJob job = new ImportJob("Import", "/adminFolder", tree);
		job.setMonitor(new NullProgressMonitor());
		job.notifyCompletion(new ImportDefinitionRequest("/adminFolder", "Sales"), new CMToolsException("failed"), true);
		assertEquals(new ArrayList<String>(), scheduled);
	}
}
