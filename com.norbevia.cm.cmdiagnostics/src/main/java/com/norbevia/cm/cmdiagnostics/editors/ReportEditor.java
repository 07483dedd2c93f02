/*
 * Read-only editor that shows the report for its MeasureInput's Measure as a table and can export
 * or open it as CSV. init queries DiagnosticsData at once; the callback keeps the raw CSV in
 * rawCsv and passes the parsed table to ReportTableHandler on the UI thread. Save and launch reuse
 * that cached CSV, while the ready-to-graph variants request a fresh CSV each time.
 * ReportEditorActionBarContributor calls the public methods from its toolbar actions.
 */
package com.norbevia.cm.cmdiagnostics.editors;

import com.norbevia.cm.cmdiagnostics.data.DiagnosticsData;
import com.norbevia.cm.cmdiagnostics.data.ReportCallback;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.ReportTable;
import com.norbevia.cm.cmdiagnostics.ui.report.ReportTableHandler;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class ReportEditor extends EditorPart {

	public static final String EDITOR_ID = "com.norbevia.cm.cmdiagnostics.editors.ReportEditor";
	
	private ReportTableHandler tableHandler;
	
	private TableViewer viewer;
	
	private MeasureInput reportInput;
	
	private String rawCsv;
	
	public Measure getMeasure() {
		return reportInput.getMeasure();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		if (!(editorInput instanceof MeasureInput)) {
			throw new PartInitException("Invalid input type provided: " + editorInput.getClass());
		}
		setSite(site);
		setInput(editorInput);
		setPartName("Report - " + editorInput.getName());
		reportInput = (MeasureInput)editorInput;
		// The request starts before createPartControl builds the table; the table update is queued
		// with asyncExec, so it runs later on the UI thread.
		doQueryForReport();
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
		data.horizontalSpan = 3;
		viewer.getTable().setLayoutData(data);
		tableHandler = new ReportTableHandler(viewer);
	}

	@Override
	public void setFocus() {
	}

	public void doQueryForReport() {
		DiagnosticsData.get().report(reportInput.getName(), new ReportCallback() {
			@Override
			public void reportReturned(final ReportTable report, String raw) {
				// Stored on the callback's own thread; until the first report arrives rawCsv stays
				// null, and save and launch do nothing.
				rawCsv = raw;
				getSite().getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						tableHandler.setInput(report);
					}
				});
			}
		});
	}

	public void save() {
		if (rawCsv == null) {
			return;
		}
		saveAs(rawCsv);
	}

	public void saveReadyToGraph() {
		// Not cached: each export asks DiagnosticsData again, and the file dialog opens on the UI
		// thread once the CSV arrives.
		DiagnosticsData.get().readyToGraphReport(reportInput.getName(), new ReportCallback() {
			@Override
			public void reportReturned(ReportTable report, final String raw) {
				getSite().getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						saveAs(raw);
					}
				});
			}
		});
	}

	private void saveAs(String csv) {
		FileDialog fd = new FileDialog(getSite().getShell(), SWT.SAVE);
		fd.setFilterExtensions(new String[] { ".csv" });
		String path = fd.open();
		// The dialog returns null when cancelled, and then nothing is written.
		if (path != null) {
			File file = new File(path);
			saveTo(file, csv);
		}
	}

	public void launch() {
		if (rawCsv == null) {
			return;
		}
		launch(rawCsv);
	}

	public void launchReadyToGraph() {
		DiagnosticsData.get().readyToGraphReport(reportInput.getName(), new ReportCallback() {
			@Override
			public void reportReturned(ReportTable report, final String raw) {
				launch(raw);
			}
		});
	}

	private void launch(String content) {
		try {
			// The random number only varies the prefix, since createTempFile already makes the
			// name unique; deleteOnExit removes the file when the JVM exits.
			Random random = new Random();
			File tempFile = File.createTempFile("cmdiagnostics" + random.nextInt(), ".csv");
			tempFile.deleteOnExit();
			if (!saveTo(tempFile, content)) {
				return;
			}
			// The Windows start command opens the file in the program associated with .csv; the
			// empty quoted argument is the window title, so the path is not taken as the title.
			Runtime.getRuntime().exec(new String[] { "cmd", "/c", "start", "\"\"", tempFile.getAbsolutePath() });
		} catch(IOException ee) {
			showError("Unable to launch external viewer", ee.getMessage());
		}
	}

	/**
	 * Returns false after showing the error, which makes launch stop before starting a viewer.
	 */
	private boolean saveTo(File file, String content) {
		try {
			FileWriter w = new FileWriter(file);
			w.write(content);
			w.close();
		} catch (IOException e) {
			showError("Unable to write to file: " + file.getAbsolutePath(), e.getMessage());
			return false;
		}
		return true;
	}

	private void showError(String title, String message) {
		StatusFactory.showBlockingErrorStatus("com.norbevia.cm.cmdiagnostics", title, message);
	}
}
