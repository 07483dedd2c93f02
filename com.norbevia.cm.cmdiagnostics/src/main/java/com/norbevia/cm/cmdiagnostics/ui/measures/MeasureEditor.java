/*
 * A composite that edits one measure through a name field and five tabs: counters, history,
 * filter, grouping and log. setInput pushes a measure into the name field and each tab, and
 * commitToMeasure writes the field and tab values back into a given measure. reevaluateValidity
 * runs the checks in order and reports the first failure, or success, to the listener. Typing in
 * the name field triggers that check, while setInput mutes the listener so that loading values
 * reports nothing.
 */
package com.norbevia.cm.cmdiagnostics.ui.measures;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.constants.Constants;
import com.norbevia.cm.cmdiagnostics.data.DiagnosticsData;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.ui.measures.tabs.AbstractMeasureTab;
import com.norbevia.cm.cmdiagnostics.ui.measures.tabs.CountersTab;
import com.norbevia.cm.cmdiagnostics.ui.measures.tabs.FilterTab;
import com.norbevia.cm.cmdiagnostics.ui.measures.tabs.GroupingTab;
import com.norbevia.cm.cmdiagnostics.ui.measures.tabs.HistoryTab;
import com.norbevia.cm.cmdiagnostics.ui.measures.tabs.LogTab;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class MeasureEditor extends Composite {
	public static interface MeasureEditorListener {
		public void validityChanged(boolean valid, String messageString);
	}
	
	private ImageRegistry imageRegistry;
	private Text nameText;
	private DiagnosticsData data;
	private Measure measure;
	/**
	 * This holds every tab in creation order for the input, commit and validation loops; logTab
	 * and countersTab are also kept apart for the cross-tab check.
	 */
	private ArrayList<AbstractMeasureTab> tabs;
	private LogTab logTab;
	private CountersTab countersTab;
	private MeasureEditorListener listener;

	public MeasureEditor(MeasureEditorListener listener, Composite parent) {
		super(parent, SWT.NONE);
		this.listener = listener;
		tabs = new ArrayList<AbstractMeasureTab>();
		imageRegistry = CMDiagnosticsPlugin.getDefault().getImageRegistry();
		data = DiagnosticsData.get();		
		createContents();
	}
	
	/**
	 * The listener is nulled while the name and tabs are filled, so the modify events raised by
	 * setText report no validity mid-load; it is restored at the end.
	 */
	public void setInput(Measure measure, boolean editable) {
		this.measure = measure;
		MeasureEditorListener temp = listener;
		listener = null;
		
		if (measure != null && measure.getName() != null) {
			nameText.setText(measure.getName());
		} else {
			nameText.setText("");
		}
		
		nameText.setEditable(editable);
		
		for (AbstractMeasureTab tab : tabs) {
			tab.setInput(measure, editable);
		}
		listener = temp;
	}
	
	// may be null
	public Measure getMeasure() {
		return measure;
	}
	
	/**
	 * The held measure is reloaded into the widgets, which discards edits; it is editable only
	 * when its type is Template, and a null measure loads read-only.
	 */
	public void revert() {
		Measure measure = getMeasure();
		// only templates are editable
		setInput(measure, measure == null ? false : measure.getType() == Constants.MeasureType.Template);
	}
	
	/**
	 * Values go into the measure passed in, not necessarily the one held, and no validation is
	 * done here.
	 */
	public Measure commitToMeasure(Measure measure) {
		String measureName = nameText.getText();
		measure.setName(measureName);
		for (AbstractMeasureTab tab : tabs) {
			tab.commitToMeasure(measure);
		}
		return measure;
	}
	
	/**
	 * Only the tabs are checked here; the blank-name, unique-name and readyToGraph checks happen
	 * only in reevaluateValidity.
	 */
	public boolean isValid() {
		for (AbstractMeasureTab tab : tabs) {
			if (!tab.validate()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks stop at the first failure and report its message; for example, a blank name reports
	 * the empty-name message even when a tab is also invalid. The finally block reports on every
	 * return, and passing all checks reports true with a null message.
	 */
	public void reevaluateValidity() {
		boolean isValid = true;
		String message = null;
		String measureName;
		
		try {
			// Returning here still runs the finally block, so with no measure the listener gets
			// valid with a null message.
			if (getMeasure() == null) return;
			
			measureName = nameText.getText();
			
			// Check for blank name
			if (measureName.trim().equals("")) {
				message = "Measure name cannot be empty";
				isValid = false;
				return;
			}
	
			// Check for valid name (needs to be unique amongst other measures)
			if (!data.isNameValidForMeasure(getMeasure(), measureName)) {
				message = "Name '" + measureName + "' is already in use";
				isValid = false;
				return;
			}
			
			// Check the other tabs for validity
			for (AbstractMeasureTab tab : tabs) {
				if (!tab.validate()) {
					message = tab.getErrorMessage();
					isValid = false;
					return;
				}
			}
			
			// As a final check, if logging is enabled then the readyToGraph format cannot be used with invalid counter types
			if (logTab.isLoggingEnabled() && logTab.getSelectedFormat().equals("readyToGraph")) {
				String counterType = countersTab.getCounterType();
				if (counterType != null && !Constants.isCounterTypeReadyToGraph(counterType)) {
					message = "The counter type '" + counterType + "' is not valid for the readyToGraph format";
					isValid = false;
					return;
				}
			}
		} finally { // fire the event in a finally block to ensure it gets fired if an exception is thrown
			if (listener != null) listener.validityChanged(isValid, message);
		}
	}
	
	/**
	 * The grid has two columns: the label and the name field share the first row, and the tab
	 * folder spans both columns below them.
	 */
	private void createContents() {
		setLayout(new GridLayout(2, false));
		GUIHelper.createLabel(this, SWT.NONE, "Name:");
		nameText = new Text(this, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Every keystroke revalidates; during setInput the listener is null, so those results are
		// not reported.
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				reevaluateValidity();
			}
		});
		
		CTabFolder tabs = createTabs(this);
		tabs.setSelection(0);
	}
	
	private CTabFolder createTabs(Composite container) {
		CTabFolder tabFolder = new CTabFolder(container, SWT.BORDER);
		tabFolder.setSimple(false);
		// This local GridData hides the data field, which is still used in createCountersTab.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 2;
		tabFolder.setLayoutData(data);

		// The order of these calls sets both the order of the tab strip and the order of the tabs
		// list; countersTab and logTab are assigned here for reevaluateValidity.
		countersTab = createCountersTab(tabFolder);
		tabs.add(countersTab);
		tabs.add(createHistoryTab(tabFolder));
		tabs.add(createFilterTab(tabFolder));
		tabs.add(createGroupTab(tabFolder));
		logTab = createLogTab(tabFolder);
		tabs.add(logTab);
		
		return tabFolder;
	}

	private AbstractMeasureTab createFilterTab(CTabFolder tabs) {
		CTabItem filterTab = new CTabItem(tabs, SWT.NONE);
		filterTab.setText("Filter");
		filterTab.setImage(imageRegistry.get("FILTER"));
		
		FilterTab filterTabContents = new FilterTab(this, tabs);
		filterTab.setControl(filterTabContents);
		return filterTabContents;
	}
	
	private AbstractMeasureTab createGroupTab(CTabFolder tabs) {
		CTabItem groupTab = new CTabItem(tabs, SWT.NONE);
		groupTab.setText("Grouping");
		groupTab.setImage(imageRegistry.get("GROUP"));
		
		GroupingTab groupTabContents = new GroupingTab(this, tabs);
		groupTab.setControl(groupTabContents);
		return groupTabContents;
	}
	
	private LogTab createLogTab(CTabFolder tabs) {
		CTabItem logTab = new CTabItem(tabs, SWT.NONE);
		logTab.setText("Log");
		logTab.setImage(imageRegistry.get("LOG"));

		LogTab logTabContents = new LogTab(this, tabs);
		logTab.setControl(logTabContents);
		return logTabContents;
	}

	private AbstractMeasureTab createHistoryTab(CTabFolder tabs) {
		CTabItem historyTab = new CTabItem(tabs, SWT.NONE);
		historyTab.setText("History");
		historyTab.setImage(imageRegistry.get("HISTORY"));

		HistoryTab historyTabContent = new HistoryTab(this, tabs);
		historyTab.setControl(historyTabContent);
		return historyTabContent;
	}

	private CountersTab createCountersTab(CTabFolder tabs) {
		CTabItem countersTab = new CTabItem(tabs, SWT.NONE);
		countersTab.setText("Counters");
		countersTab.setImage(imageRegistry.get("COUNTERS"));

		// The counters tab gets a new list of all counters held by DiagnosticsData, taken once
		// when the editor is built.
		CountersTab countersContent = new CountersTab(this, tabs, new ArrayList<>(data.getCounters().values()));
		countersTab.setControl(countersContent);
		return countersContent;
	}
}
