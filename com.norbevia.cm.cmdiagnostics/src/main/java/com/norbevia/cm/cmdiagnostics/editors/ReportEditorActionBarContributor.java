/*
 * Supplies the report editor's toolbar: Refresh, Export, Launch, and a Ready to graph drop-down
 * whose button launches and whose menu offers Launch and Export. All actions are built once in the
 * constructor and added in init. setActiveEditor then points them at the current ReportEditor, and
 * they forward to its public methods. The drop-down is enabled only when the measure's counter
 * type is ready to graph.
 */
package com.norbevia.cm.cmdiagnostics.editors;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.constants.Constants;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public class ReportEditorActionBarContributor implements IEditorActionBarContributor {

	private ImageRegistry imageRegistry = CMDiagnosticsPlugin.getDefault().getImageRegistry();

	/**
	 * Null while a non-report editor is active, in which case Refresh, Export and Launch do
	 * nothing.
	 */
	private ReportEditor selectedEditor;
	
	private Action refreshReportAction;
	private Action saveReportAction;
	private Action launchAction;
	private Action launchReadyToGraph;
	private Action saveReadyToGraph;
	
	private Action readyToGraphMenu;
	
	public ReportEditorActionBarContributor() {
		makeActions();
	}
	
	@Override
	public void dispose() {
		return;
	}

	@Override
	public void init(IActionBars bars, IWorkbenchPage page) {
		fillToolBar(bars.getToolBarManager());		
	}

	@Override
	public void setActiveEditor(IEditorPart editor) {
		if (editor instanceof ReportEditor) {
			selectedEditor = (ReportEditor)editor;
			IEditorInput input = editor.getEditorInput();
			// If the input is not a MeasureInput, the drop-down keeps its previous enabled state.
			if (input instanceof MeasureInput) {
				String counterType = ((MeasureInput)input).getMeasure().getCounterType();
				readyToGraphMenu.setEnabled(Constants.isCounterTypeReadyToGraph(counterType));
			}
		} else {
			selectedEditor = null;
		}
	}
	
	private void fillToolBar(IToolBarManager manager) {
		manager.add(refreshReportAction);
		manager.add(saveReportAction);
		manager.add(launchAction);
		manager.add(readyToGraphMenu);
	}
	
	private void makeActions() {
		refreshReportAction = new Action() {
			@Override
			public void run() {
				if (selectedEditor != null) {
					selectedEditor.doQueryForReport();
				}
			}
		};
		refreshReportAction.setText("Refresh");
		refreshReportAction.setToolTipText("Refresh");
		refreshReportAction.setImageDescriptor(imageRegistry.getDescriptor("REFRESH"));
		
		saveReportAction = new Action() {
			@Override
			public void run() {
				if (selectedEditor != null) {
					selectedEditor.save();
				}
			}
		};
		saveReportAction.setText("Export");
		saveReportAction.setToolTipText("Export to file");
		// The export icon comes from the core tools plugin's registry, not this plugin's.
		saveReportAction.setImageDescriptor(CMToolsCorePlugin.getDefault().getImageRegistry().getDescriptor("EXPORT"));
		
		launchAction = new Action() {
			@Override
			public void run() {
				if (selectedEditor != null) {
					selectedEditor.launch();
				}
			}
		};
		launchAction.setText("Launch in external viewer");
		launchAction.setToolTipText("Launch in external viewer");
		launchAction.setImageDescriptor(imageRegistry.getDescriptor("LAUNCH"));
		
		// launchReadyToGraph is assigned further down, but run is only called after makeActions
		// finishes, so the field is set by then.
		readyToGraphMenu = new Action("Ready to graph", Action.AS_DROP_DOWN_MENU) {
			@Override
			public void run() {
				launchReadyToGraph.run();
			}
		};
		readyToGraphMenu.setImageDescriptor(imageRegistry.getDescriptor("GRAPH"));
		readyToGraphMenu.setMenuCreator(new IMenuCreator() {
			// Built on the first drop-down and reused afterwards; dispose releases it.
			MenuManager manager;
			
			@Override
			public void dispose() {
				if (manager != null) {
					manager.dispose();
				}
			}
			
			private void createMenuManager() {
				if (manager == null) {
					manager = new MenuManager();
					manager.add(launchReadyToGraph);
					manager.add(saveReadyToGraph);
				}
			}
			
			@Override
			public Menu getMenu(Control parent) {
				createMenuManager();
				return manager.createContextMenu(parent);
			}
			
			// Null means the drop-down has no cascading form inside another menu.
			@Override
			public Menu getMenu(Menu parent) {
				return null;
			}
		});
		
		// This action and the one below appear only in the drop-down menu; the drop-down button
		// itself runs this one.
		launchReadyToGraph = new Action("Launch", imageRegistry.getDescriptor("LAUNCH")) {
			@Override
			public void run() {
				selectedEditor.launchReadyToGraph();
			}
		};
		
		saveReadyToGraph = new Action("Export", CMToolsCorePlugin.getDefault().getImageRegistry().getDescriptor("EXPORT")) {
			@Override
			public void run() {
				selectedEditor.saveReadyToGraph();
			}
		};
	}
}
