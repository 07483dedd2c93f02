/*
 * Lists measures and templates from the shared DiagnosticsData in a single-selection tree and
 * offers actions to create, clone, delete and open them. The view registers itself as a change
 * listener on the data when its control is built and removes itself on dispose. Each data callback
 * posts the tree update to the display thread. Clone, delete and open actions, reached by context
 * menu, double-click or the Delete key, act on the tree's first selected item. Opening dispatches
 * on type: templates go to the measure editor and other measures to the report editor.
 */
package com.norbevia.cm.cmdiagnostics.views;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.constants.Constants;
import com.norbevia.cm.cmdiagnostics.data.DiagnosticsData;
import com.norbevia.cm.cmdiagnostics.data.DiagnosticsDataChangeListener;
import com.norbevia.cm.cmdiagnostics.editors.MeasureInput;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureAndTemplateTree;
import com.norbevia.cm.cmdiagnostics.wizards.NewMeasureWizard;
import com.norbevia.cm.cmdiagnostics.wizards.NewTemplateWizard;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class MeasureSelectorView extends ViewPart implements DiagnosticsDataChangeListener {

	public static final String VIEW_ID = "com.norbevia.cm.cmdiagnostics.views.MeasureSelectorView";
	private ImageRegistry imageRegistry = CMDiagnosticsPlugin.getDefault().getImageRegistry();
	
	private DiagnosticsData data;
	
	private Action refreshAction;
	private Action newMeasureAction;
	private Action newTemplateAction;
	private Action cloneAsMeasureAction;
	private Action cloneAsTemplateAction;
	private Action deleteAction;
	private Action doubleClickAction;
	private Action openReportAction;
	private Action openMeasureEditorAction;
	
	private MeasureAndTemplateTree tree;
	
	public void createPartControl(Composite parent) {
		// SWT.SINGLE keeps at most one row selected, which matches every action reading only
		// getFirstSelection.
		tree = new MeasureAndTemplateTree(parent, SWT.SINGLE | SWT.V_SCROLL);
		tree.getTreeViewer().getTree().addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The Delete key runs the same deletion as the context menu's Delete entry.
				if(e.keyCode == SWT.DEL) {
					deleteSelection();
				}
			}
			@Override
			public void keyReleased(KeyEvent e) {}
		});
		
		// fillLocalToolBar adds refreshAction straight away, so the actions are created first.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
		
		this.data = DiagnosticsData.get();
		
		// Adding the listener and checking isInitialized happen in one block synchronized on the
		// data object. If the data is already initialized the tree is filled now; otherwise
		// filling is left to the listener callbacks.
		synchronized (data) {
			this.data.addChangeListener(this);
			if (this.data.isInitialized())
			{
				initialize(this.data);
			}
		}
	}

	@Override
	public void dispose() {
		// Removes the listener added in createPartControl, so a closed view gets no further data
		// callbacks.
		DiagnosticsData.get().removeChangeListener(this);
		super.dispose();
	}

	public void setFocus() {
		// Each time the view gains focus it makes the tree the site's selection provider, so a
		// measure selected here reaches window selection listeners such as MeasureOutline.
		getSite().setSelectionProvider(tree);
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing, so fillContextMenu rebuilds it for the current
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				MeasureSelectorView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(tree.getTreeViewer().getControl());
		tree.getTreeViewer().getControl().setMenu(menu);
		// Registering the menu with the site lets other plug-ins contribute entries to it.
		getSite().registerContextMenu(menuMgr, tree.getTreeViewer());
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillContextMenu(IMenuManager manager) {
		Measure sel = tree.getFirstSelection();
		MenuManager newMenu = new MenuManager("New");
		newMenu.add(newMeasureAction);
		newMenu.add(newTemplateAction);
		manager.add(newMenu);
		// Clone, open and delete entries appear only when something is selected; the New submenu
		// is always present.
		if(sel != null) {
			boolean isTemplate = sel.getType() == Constants.MeasureType.Template;
			
			MenuManager cloneMenu = new MenuManager("Clone as");
			cloneMenu.add(cloneAsMeasureAction);
			cloneMenu.add(cloneAsTemplateAction);
			manager.add(cloneMenu);
			
			manager.add(new Separator());
			
			// Templates have no report, so Open Report is left out for them.
			if(!isTemplate) {
				manager.add(openReportAction);
			}
			manager.add(openMeasureEditorAction);
			
			manager.add(new Separator());
			
			manager.add(deleteAction);
		}
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshAction);
	}

	private void makeActions() {
		refreshAction = new Action("Refresh", imageRegistry.getDescriptor("REFRESH")) {
			public void run() {
				data.hardRefresh();
			}
		};
		
		
		newMeasureAction = new Action("Measure", imageRegistry.getDescriptor("NEW MEASURE")) {
			public void run() {
				NewMeasureWizard wiz = new NewMeasureWizard();
				// The wizard gets a null selection, where the clone actions below pass the
				// selected measure.
				wiz.init(PlatformUI.getWorkbench(), null);
				WizardDialog dlg = new WizardDialog(MeasureSelectorView.this.getViewSite().getWorkbenchWindow().getShell(), wiz);
				dlg.open();
			}
		};
		
		newTemplateAction = new Action("Template", imageRegistry.getDescriptor("NEWTEMPLATE")) {
			public void run() {
				NewTemplateWizard wiz = new NewTemplateWizard();
				wiz.init(PlatformUI.getWorkbench(), null);
				WizardDialog dlg = new WizardDialog(MeasureSelectorView.this.getViewSite().getWorkbenchWindow().getShell(), wiz);
				dlg.open();
			}
		};
		
		deleteAction = new Action("Delete", imageRegistry.getDescriptor("DELETE")) {
			public void run() {
				deleteSelection();
			}
		};
		
		cloneAsMeasureAction = new Action("Measure", imageRegistry.getDescriptor("NEW MEASURE")) {
			public void run() {
				Measure clone = tree.getFirstSelection();
				if(clone != null) {
					// The wizard is built with true and is handed the selected item as a
					// one-element StructuredSelection, unlike the plain New action.
					NewMeasureWizard wiz = new NewMeasureWizard(true);
					StructuredSelection sel = new StructuredSelection(clone);
					wiz.init(PlatformUI.getWorkbench(), sel);
					WizardDialog dlg = new WizardDialog(MeasureSelectorView.this.getViewSite().getWorkbenchWindow().getShell(), wiz);
					dlg.open();
				}
			}
		};
		
		cloneAsTemplateAction = new Action("Template", imageRegistry.getDescriptor("NEWTEMPLATE")) {
			public void run() {
				Measure clone = tree.getFirstSelection();
				if(clone != null) {
					NewTemplateWizard wiz = new NewTemplateWizard(true);
					StructuredSelection sel = new StructuredSelection(clone);
					wiz.init(PlatformUI.getWorkbench(), sel);
					WizardDialog dlg = new WizardDialog(MeasureSelectorView.this.getViewSite().getWorkbenchWindow().getShell(), wiz);
					dlg.open();
				}
			}
		};
		
		openReportAction = new Action("Open Report", imageRegistry.getDescriptor("REPORT")) {
			public void run() {
				openReportEditorOnSelection();
			}
		};
		
		openMeasureEditorAction = new Action("View in measure editor", imageRegistry.getDescriptor("MANAGER")) {
			public void run() {
				openMeasureEditorOnSelection();
			}
		};
		
		doubleClickAction = new Action() {
			public void run() {
				Measure m = tree.getFirstSelection();
				if(m != null) {
					if(m.getType() == Constants.MeasureType.Template) {
						openMeasureEditorOnSelection();
					} else {
						openReportEditorOnSelection();
					}
				}
			}
		};
	}
	
	private void hookDoubleClickAction() {
		tree.getTreeViewer().addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}
	
	public void initialize(final DiagnosticsData data)
	{
		// asyncExec runs the update on the display's UI thread, where SWT widgets must be
		// accessed, and returns without waiting for it.
		getViewSite().getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				tree.setMeasures(data.getMeasures());
				tree.setTemplates(data.getTemplates());
			}
		});
	}
	
	public void measuresChanged(final List<Measure> newMeasures)
	{
		getViewSite().getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				// Only the measures branch is replaced; templates keep their current contents.
				tree.setMeasures(newMeasures);
			}
		});
	}
	
	public void templatesChanged(final List<Template> templates)
	{
		getViewSite().getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				tree.setTemplates(templates);
			}
		});
	}
	
	private void deleteSelection() {
		Measure selection = tree.getFirstSelection();
		if(selection != null) {
			// Templates are deleted as objects and any IOException is shown as a blocking error;
			// measures are deleted by name.
			if (selection instanceof Template) {
				try {
					data.deleteTemplate((Template) selection);
				} catch (IOException e) {
					StatusFactory.showBlockingErrorStatus(
							"com.norbevia.cm.cmdiagnostics",
							"Unable to delete template: " + selection.getName(),
							e.getMessage());						
				}
			} else {
				// Names starting with "##" are treated as default measures and need a Yes in the
				// confirmation box; any other answer cancels the delete.
				if (selection.getName().startsWith("##")) {
					MessageBox mb = new MessageBox(this.getSite().getShell(),
							SWT.ICON_WARNING | SWT.YES | SWT.NO);
					mb.setText("Confirm Delete");
					// The message uses the measure's string form rather than getName.
					mb.setMessage("The measure \"" + selection
							+ "\" is a default measure created by Content Manager.\n"
							+ "Are you sure you want to delete it?");

					if (mb.open() != SWT.YES)
						return;
				}
				data.deleteMeasure(selection.getName());
			}
		}
	}
	
	private void openMeasureEditorOnSelection() {
		Measure selection = tree.getFirstSelection();
		if (selection != null) {
			try {
				// The Editor target marks this input for the measure editor. openEditor activates
				// the editor, and a PartInitException is shown as a blocking error rather than
				// thrown.
				MeasureInput input = new MeasureInput(selection,
						MeasureInput.Target.Editor);
				getSite().getPage().openEditor(input,
						"com.norbevia.cm.cmdiagnostics.editors.MeasureEditorPart",
						true);
			} catch (PartInitException e) {
				StatusFactory.showBlockingErrorStatus(
						"com.norbevia.cm.cmdiagnostics",
						"Unable to open Measure Editor", e.getLocalizedMessage());
			}
		}
	}

	private void openReportEditorOnSelection() {
		Measure selection = tree.getFirstSelection();
		// The type is checked again here, so a template never reaches the report editor even if
		// this method is called directly.
		if (selection != null && selection.getType() != Constants.MeasureType.Template) {
			try {
				MeasureInput input = new MeasureInput(selection,
						MeasureInput.Target.Report);
				getSite().getPage().openEditor(input,
						"com.norbevia.cm.cmdiagnostics.editors.ReportEditor",
						true);
			} catch (PartInitException e) {
				StatusFactory.showBlockingErrorStatus(
						"com.norbevia.cm.cmdiagnostics",
						"Unable to open ReportEditor", e.getLocalizedMessage());
			}
		}
	}
}
