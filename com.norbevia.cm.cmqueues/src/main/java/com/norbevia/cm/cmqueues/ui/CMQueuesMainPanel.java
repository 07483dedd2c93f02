/*
 * Shows background queue status as a sortable table, with an optional filter by queue name. A
 * single QueueStatusRequest is both sent to the server and set as the input of the table viewer
 * and the filter combo viewer. When a request completes, both viewers refresh and reread its
 * parsed list. The check box enables the combo, and a combo selection passes a queue name to the
 * table filter. Column clicks set the sorter's column and the table's sort indicator before
 * refreshing.
 */
package com.norbevia.cm.cmqueues.ui;

import com.norbevia.cm.cmqueues.request.QueueStatusRequest;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CMQueuesMainPanel extends Composite implements RequestCompletionCallback {
	
	/**
	 * Header texts, indexed by the COL_ constants below. The label provider and the sorter also
	 * use these constants to pick a field.
	 */
	public static final String[] COL_PROPS = {"Queue", "Item State", "Number Of Items"};
	/**
	 * First item in the combo; the table filter treats it as matching every row.
	 */
	private static final String DEFAULT_FILTER_COMBO_VALUE = "Show all queues";

	public static final int COL_QUEUE = 0;
	public static final int COL_STATE = 1;
	public static final int COL_COUNT = 2;

	private Table statusTable;
	private TableViewer statusTableViewer;
	private Button filterButton;
	private Combo filterQueueNamesCombo;
	private ComboViewer filterQueueNamesComboViewer;

	private QueueStatusRequest statusRequest;
	
	public CMQueuesMainPanel(Composite parent) {
		super(parent, SWT.NONE);
		statusRequest = new QueueStatusRequest();
		createUI();
	}
	
	private void createUI() {
		
		setLayout(new GridLayout(1, false));
		
		Group statusInformationGroup = new Group(this, SWT.NONE);
		statusInformationGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		statusInformationGroup.setLayout(new GridLayout(1, false));
		statusInformationGroup.setText("Status Information");
		
		Composite filterRow = new Composite(statusInformationGroup, SWT.NONE);
		filterRow.setLayout(new GridLayout(2, false));
		GridData data = new GridData();
		filterRow.setLayoutData(data);

		filterButton = GUIHelper.createButton(filterRow, SWT.CHECK, "Filter Queues Information", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = filterButton.getSelection();
				filterQueueNamesCombo.setEnabled(enabled);
				// Unchecking resets the combo to the show-all item. In SWT, select does not send a
				// Selection event, so the listener is notified by hand to clear the table filter.
				if(!filterQueueNamesCombo.isEnabled()) {
					filterQueueNamesCombo.select(filterQueueNamesCombo.indexOf(DEFAULT_FILTER_COMBO_VALUE));
					filterQueueNamesCombo.notifyListeners(SWT.Selection, new Event());
				}
			}
		});		

		filterQueueNamesCombo = GUIHelper.createCombo(filterRow, SWT.DROP_DOWN | SWT.READ_ONLY, new String[] {}, null);
		data = new GridData();
		data.widthHint = 100;
		filterQueueNamesCombo.setLayoutData(data);
		filterQueueNamesCombo.setEnabled(false);
		filterQueueNamesComboViewer = new ComboViewer(filterQueueNamesCombo);
		filterQueueNamesComboViewer.setContentProvider(new FilterComboContentProvider(DEFAULT_FILTER_COMBO_VALUE));
		// Items come from the request's queue names, with the show-all item first, and refresh
		// rebuilds them after each completed request.
		filterQueueNamesComboViewer.setInput(statusRequest);

		statusTable = GUIHelper.createTable(statusInformationGroup, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER, true, true);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		statusTable.setLayoutData(data);
		
		final StatusTableSorter tableSorter = new StatusTableSorter();
        createTableColumn(COL_PROPS[COL_QUEUE], tableSorter, COL_QUEUE, 150);
        createTableColumn(COL_PROPS[COL_STATE], tableSorter, COL_STATE, 100);
        createTableColumn(COL_PROPS[COL_COUNT], tableSorter, COL_COUNT, 100);	   
	
		// One filter instance is shared by the combo listener and the table viewer, so setting its
		// string and then refreshing changes which rows are visible.
		final StatusTableFilter tableFilter = new StatusTableFilter(DEFAULT_FILTER_COMBO_VALUE);
		
		filterQueueNamesCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Refresh re-applies the filter to the rows already loaded, without fetching
				// again.
				tableFilter.setFilterString(filterQueueNamesCombo.getItem(filterQueueNamesCombo.getSelectionIndex()));
				statusTableViewer.refresh();
			}
		});
		
		statusTableViewer = new TableViewer(statusTable);
		statusTableViewer.setContentProvider(new StatusTableContentProvider());
		statusTableViewer.setLabelProvider(new StatusTableLabelProvider());
		statusTableViewer.setSorter(tableSorter);
		statusTableViewer.setFilters(new ViewerFilter[] {tableFilter});
		statusTableViewer.setInput(statusRequest);
	}
	
	/**
	 * Adds a column whose header click sorts by that column's index. The sorter keeps its own
	 * ascending or descending state and toggles it when the same column is clicked again. The
	 * table's sort indicator is tracked separately here.
	 */
	private void createTableColumn(String text, final StatusTableSorter sorter, final int index, int width) {
        final TableColumn column = GUIHelper.createTableColumn(statusTable, SWT.LEFT, text, width);
        column.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent e) {
            	sorter.setColumn(index);
            	
            	// sort direction
            	int dir = statusTableViewer.getTable().getSortDirection();
                if (statusTableViewer.getTable().getSortColumn() == column) {
                    // A second click on the current sort column flips the arrow; clicking a
                    // different column starts it at DOWN.
                    dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
                } else {
                    dir = SWT.DOWN;
                }
                statusTableViewer.getTable().setSortDirection(dir);
                statusTableViewer.getTable().setSortColumn(column);
                
                // sort!
                statusTableViewer.refresh();
            }
        });
	}
	
	/**
	 * Sends the status request; the results are shown later, when notifyCompletion runs.
	 */
	public void refreshDataFromCM() {
		sendRequest();
	}
	
	private void sendRequest() {
		CMCommunicator.getInstance().sendRequest(statusRequest, this);
	}

	public void notifyCompletion(CMRequest request, final CMToolsException e) {
		// asyncExec moves the work onto the display thread, since SWT allows widget access only
		// there, whichever thread delivers the callback.
		statusTableViewer.getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (e == null) {
					statusTableViewer.refresh();
					filterQueueNamesComboViewer.refresh();
				} else {
					// On failure, only an error dialog is shown and neither viewer is refreshed.
					showMessage(e.getMessage());
				}
			}
		});
	}

	/**
	 * The fatal flag is ignored, so both kinds of completion are handled the same way.
	 */
	public void notifyCompletion(CMRequest request, CMToolsException e, boolean fatal) {
		notifyCompletion(request, e);
	}

	private void showMessage(String message) {
	    MessageDialog.openError(statusTableViewer.getControl().getShell(), "CMTrace", message);
	}
}
