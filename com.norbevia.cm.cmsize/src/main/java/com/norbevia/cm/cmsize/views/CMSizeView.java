/*
 * Hosts two size panels as tabs of an Eclipse view and lets the view's shared Refresh and Export
 * toolbar buttons act on whichever tab is showing. createPartControl builds the tab folder and
 * panels, records the first panel as current, then creates the actions and only afterwards adds
 * them to the toolbar. A selection listener keeps m_currentTab in step with the visible tab, and
 * both actions call into that panel.
 */
package com.norbevia.cm.cmsize.views;

import com.norbevia.cm.cmsize.ui.panels.AbstractCSSizePanel;
import com.norbevia.cm.cmsize.ui.panels.ClassCountPanel;
import com.norbevia.cm.cmsize.ui.panels.QuerySizePanel;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

public class CMSizeView extends ViewPart {

	private Action m_actionRefresh;
	private Action m_actionExportToFile;
	/**
	 * Target of both toolbar actions; set explicitly at creation and afterwards only by the tab
	 * selection listener.
	 */
	private AbstractCSSizePanel m_currentTab;
	private List<AbstractCSSizePanel> m_panels;
	private CTabFolder m_tabFolder;
	
	// Listener for when a tab item is selected.
	private class TabItemSelectionListener implements SelectionListener  {
		@Override
		public void widgetSelected(SelectionEvent event) {
			// The cast holds because every tab added in createPartControl has an
			// AbstractCSSizePanel as its control.
			m_currentTab = (AbstractCSSizePanel) m_tabFolder.getSelection().getControl();
		}
		@Override
		public void widgetDefaultSelected(SelectionEvent event) {
			// A default selection is handled exactly like a normal one, so both kinds of event
			// update the current tab.
			widgetSelected(event);
		}
	}
	
	public void createPartControl(Composite parent) {
		m_panels = new ArrayList<AbstractCSSizePanel>();
		m_tabFolder = new CTabFolder(parent, SWT.TOP);
		m_tabFolder.setSimple(false);
		m_tabFolder.addSelectionListener(new TabItemSelectionListener());
		CTabItem item = new CTabItem(m_tabFolder, SWT.NULL);
		item.setText("Object Size");
		QuerySizePanel panel = new QuerySizePanel(m_tabFolder,this);
		m_panels.add(panel);
		item.setControl(panel);
		
		item = new CTabItem(m_tabFolder, SWT.NULL);
		item.setText("Object Count");
		ClassCountPanel panel2 = new ClassCountPanel(m_tabFolder,this);
		m_panels.add(panel2);
		item.setControl(panel2);
		
		// The first tab is recorded as current directly, so Refresh and Export have a panel to act
		// on before the user picks a tab.
		m_tabFolder.setSelection(0);
		m_currentTab = panel;
		
		// The actions must be created before contributeToActionBars, because fillLocalToolBar adds
		// the m_action fields to the toolbar.
		makeActions();

		contributeToActionBars();
	}
	
	/**
	 * Adds items to the tool bar at the top of the view.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(m_actionRefresh);
		manager.add(m_actionExportToFile);
	}

	private class RefreshTreeSelectionsAction extends Action {
		@Override
		public void run() {
			// Refresh reaches only the visible panel; the other tab keeps its data until it is
			// shown and refreshed.
			m_currentTab.handleRefresh();
		}
	}
	
	private class ExportToFileAction extends Action {
		@Override
		public void run() {
			m_currentTab.handleExportToFile();
		}
	}
	
	private void makeActions() {
		CMToolsCorePlugin plugin = CMToolsCorePlugin.getDefault();
		ImageRegistry registry = plugin.getImageRegistry();
		
		makeRefreshAction(registry);
		makeExportToFileAction(registry);
	}

	private void makeExportToFileAction(ImageRegistry registry) {
		m_actionExportToFile = new ExportToFileAction();
		m_actionExportToFile.setText("Export");
		m_actionExportToFile.setToolTipText("Export to file");
		// If the core plugin's registry has no "EXPORT" entry, the descriptor is null and the
		// button shows no image.
		ImageDescriptor pollImage = registry.getDescriptor("EXPORT");
		m_actionExportToFile.setImageDescriptor(pollImage);
	}

	private void makeRefreshAction(ImageRegistry registry) {
		m_actionRefresh = new RefreshTreeSelectionsAction();
		m_actionRefresh.setText("Refresh");
		m_actionRefresh.setToolTipText("Poll CM");
		ImageDescriptor pollImage = registry.getDescriptor("REFRESH");
		m_actionRefresh.setImageDescriptor(pollImage);
	}
	
	public void showErrorMessage(String str) {
		// The dialog is parented to the view's shell and uses the plugin id as its title.
		MessageDialog.openError(m_tabFolder.getShell(), "com.norbevia.cm.cmsize", str);
	}
	public void setFocus() {	}

}
