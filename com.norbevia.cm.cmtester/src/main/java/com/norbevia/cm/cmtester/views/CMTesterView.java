/*
 * Provides a tabbed view with a request tester tab and a history tab, each an
 * AbstractCMTesterPanel inside a CTabFolder. createPartControl builds both panels, then the
 * actions, then fills the view's menu and toolbar, and that order matters because the bars receive
 * the action fields. The save, load and save-response actions call whichever panel m_currentTab
 * points at when they run, so they follow tab switches without being rebuilt. Panels call back
 * into the view for file dialogs, message boxes and the clipboard. Sent requests go to the history
 * panel, and completion callbacks go to the tester panel.
 */
package com.norbevia.cm.cmtester.views;

import com.norbevia.cm.cmtester.CMTesterPlugin;
import com.norbevia.cm.cmtester.request.CMTesterRequest;
import com.norbevia.cm.cmtester.ui.panels.AbstractCMTesterPanel;
import com.norbevia.cm.cmtester.ui.panels.CMTesterPanel;
import com.norbevia.cm.cmtester.ui.panels.HistoryPanel;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

public class CMTesterView extends ViewPart implements RequestCompletionCallback
{
	/**
	 * Used to build the "*.xml" filter in both the save and the open file dialogs.
	 */
	private static final String xmlSuffix = ".xml";

	public static final String VIEW_ID = "com.norbevia.cm.cmtester.views.CMTesterView";

	private Composite m_parent;
	private Action m_actionSaveRequest;
	private Action m_actionLoadRequest;
	private Action m_actionSaveResponse;
	private Action m_actionSaveRequestTemplatesToDir;
	private Action m_actionRefreshTemplates;

	private List<AbstractCMTesterPanel> m_panels;
	/**
	 * Target of the save and load actions; kept in step with the tab folder by the selection
	 * listener below.
	 */
	private AbstractCMTesterPanel m_currentTab;
	private HistoryPanel m_historyPanel;
	private CMTesterPanel m_testerPanel;

	private CTabFolder m_tabFolder;
	
	private Clipboard clip;

	/**
	 * Routes default selection (for example Enter or a double-click) to the same handler as a
	 * normal selection, so subclasses implement only widgetSelected.
	 */
	abstract class SelectionAdapter implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}

		public abstract void widgetSelected(SelectionEvent e);
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent)
	{
		// Clipboard bound to the view's display; postToSystemClipBoard writes through it.
		this.clip = new Clipboard(parent.getDisplay());
		this.m_panels = new ArrayList<AbstractCMTesterPanel>();

		this.m_parent = parent;
		
		this.m_tabFolder = new CTabFolder(parent, SWT.TOP);
		this.m_tabFolder.setSimple(false);
		this.m_tabFolder.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The cast holds because every tab item below gets an AbstractCMTesterPanel as its
				// control.
				m_currentTab = (AbstractCMTesterPanel) m_tabFolder.getSelection().getControl();
				m_currentTab.configureActions();
			}
		});
		
		CTabItem item = new CTabItem( this.m_tabFolder, SWT.NONE );
		item.setText("CMTester");

		// Panels are created with the tab folder as parent, which CTabItem.setControl requires.
		this.m_testerPanel = new CMTesterPanel(this.m_tabFolder, this);
		this.m_panels.add(this.m_testerPanel);
		item.setControl(this.m_testerPanel);

		item = new CTabItem( this.m_tabFolder, SWT.NONE );
		item.setText("History");	

		this.m_historyPanel = new HistoryPanel(this.m_tabFolder, this);
		this.m_panels.add(this.m_historyPanel);
		item.setControl(this.m_historyPanel);
		
		// Selecting a tab from code fires no SWT selection event, so m_currentTab is set by hand
		// here.
		this.m_tabFolder.setSelection(0);
		this.m_currentTab = m_testerPanel;

		// The action fields are null until makeActions runs, and contributeToActionBars adds those
		// fields to the menu and toolbar.
		makeActions();
		this.m_currentTab.configureActions();
		contributeToActionBars();
	}
	
	public void postToSystemClipBoard( String toPost ) {
		TextTransfer transfer = TextTransfer.getInstance();
		// The data and transfer arrays are parallel: one plain-text entry replaces whatever the
		// clipboard held.
		this.clip.setContents( new Object[]{ toPost }, new Transfer[]{ transfer } );
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Groups the view's pull-down menu as request file actions, response saving, then template
	 * handling, with separators between them.
	 */
	private void fillLocalPullDown(IMenuManager manager)
	{
		manager.add(m_actionSaveRequest);
		manager.add(m_actionLoadRequest);
		manager.add(new Separator());
		
		manager.add(m_actionSaveResponse);
		manager.add(new Separator());
		
		manager.add(m_actionSaveRequestTemplatesToDir);
		manager.add(m_actionRefreshTemplates);
	}

	private void fillLocalToolBar(IToolBarManager manager)
	{
		manager.add(m_actionSaveRequest);
		manager.add(m_actionLoadRequest);
	}

	private void makeActions() {
		// The three descriptors come from the core plugin's image registry by key, and the save
		// image is shared by three actions.
		ImageRegistry registry = CMToolsCorePlugin.getDefault().getImageRegistry();
		ImageDescriptor saveImage = registry.getDescriptor("SAVE");
		ImageDescriptor openImage = registry.getDescriptor("LOAD");
		ImageDescriptor refreshImage = registry.getDescriptor("REFRESH");

		// m_currentTab is read when the action runs, not when it is built.
		this.m_actionSaveRequest = new Action() {
			public void run() {
				m_currentTab.saveRequest();
			}
		};
		this.m_actionSaveRequest.setImageDescriptor(saveImage);
		this.m_actionSaveRequest.setText("Save Request...");
		
		this.m_actionLoadRequest = new Action() {
			public void run() {
				m_currentTab.loadRequest();
			}
		};
		this.m_actionLoadRequest.setImageDescriptor(openImage);
		this.m_actionLoadRequest.setText("Load Request...");
		
		this.m_actionSaveResponse = new Action() {
			public void run() {
				m_currentTab.saveResponse();
			}
		};
		this.m_actionSaveResponse.setImageDescriptor(saveImage);
		this.m_actionSaveResponse.setText("Save Response...");
		
		this.m_actionSaveRequestTemplatesToDir = new Action() {
			public void run() {
				DirectoryDialog fd = new DirectoryDialog(m_parent.getShell(),SWT.SAVE);
				// open returns null when the dialog is cancelled, and nothing is copied then.
				String dir = fd.open();

				if (dir != null) {
					try {
						CMTesterPlugin.getDefault().copyTemplatesToDir(new File(dir));
					} catch (IOException e) {
						e.printStackTrace();
						showErrorMessage("Unable to save templates to new folder: " + dir + "\n" + e.getLocalizedMessage());
					}
				}
			}			
		};
		this.m_actionSaveRequestTemplatesToDir.setImageDescriptor(saveImage);
		this.m_actionSaveRequestTemplatesToDir.setText("Save Default Request Templates to Dir...");

		this.m_actionRefreshTemplates = new Action() {
			public void run() {
				CMTesterPlugin.getDefault().refreshRequestTemplates();
			}
		};
		this.m_actionRefreshTemplates.setImageDescriptor( refreshImage );
		this.m_actionRefreshTemplates.setText("Refresh Templates"); 
	}

	public void requestSent(CMTesterRequest request) {
		this.m_historyPanel.requestSent(request);
	}

	/**
	 * Shows a save dialog and writes content as given. A cancelled dialog writes nothing, and any
	 * IOException becomes a generic error box.
	 */
	public void doSave(String content) {
		try {
			FileDialog fd = new FileDialog(this.m_parent.getShell(),SWT.SAVE);
			fd.setFilterExtensions(new String[] { "*" + xmlSuffix, "*.*" });
			String path = fd.open();

			if (path != null) {
				File file = new File(path);
				save(file, content);
			}
		} catch (IOException e) {
			showErrorMessage("ERROR: Could not save file");
		}
	}


	/**
	 * Returns the chosen file's text with every line ended by '\n', so "a\r\nb" comes back as
	 * "a\nb\n". Cancelling or a read failure both return "", just as an empty file would.
	 */
	public String load() {
		FileDialog fd = new FileDialog(m_parent.getShell(),SWT.OPEN);
		fd.setFilterExtensions(new String[] { "*" + xmlSuffix, "*.*" });
		String path = fd.open();

		if (path != null) {
			File file = new File(path);
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(file));
				StringBuffer gather = new StringBuffer();

				for (String line = in.readLine(); line != null; line = in.readLine()) {
					gather.append(line).append('\n');
				}

				return gather.toString();
			} catch (IOException e) {
				showErrorMessage("Unable to load file: " + file.getPath());
			} finally {
				// A failure while closing is ignored, so it cannot replace the text already
				// returned.
				try {if (in != null) {in.close();}} 
				catch (IOException e) {}
			}
		}
		return "";
	}

	/**
	 * Writes with the platform's default charset. The IOException can come from opening the
	 * FileOutputStream, because PrintStream records write errors internally instead of throwing
	 * them.
	 */
	private void save(File file, String content) throws IOException {
		PrintStream out = new PrintStream(new FileOutputStream(file));
		out.print(content);
		out.close();
	}


	/**
	 * Modal information box titled "CMTester" on the view's shell.
	 */
	public void showMessage(String message) {
		MessageDialog.openInformation(this.m_parent.getShell(), "CMTester", message);

	}

	public void showErrorMessage(String message) {
		MessageDialog.openError(this.m_parent.getShell(), "CMTester", message);
	};

	public void setFocus() {
	}

	public Action getLoadRequestAction() {
		return this.m_actionLoadRequest;
	}

	public Action getSaveRequestAction() {
		return this.m_actionSaveRequest;
	}

	public Action getSaveResponseAction() {
		return this.m_actionSaveResponse;
	}

	
	/**
	 * Both completion callbacks go only to the tester panel.
	 */
	public void notifyCompletion(CMRequest request, CMToolsException e) {
		this.m_testerPanel.notifyCompletion(request, e);
	}

	@Override
	public void notifyCompletion(CMRequest request, CMToolsException e, boolean fatal) {
		this.m_testerPanel.notifyCompletion(request, e, fatal);
	}

}
