/*
 * Shows CM's background tasks in a sortable three-column table and lets the user start or stop the
 * selected task or the whole task manager. Each button configures one of three long-lived request
 * objects and sends it through CMCommunicator with a matching callback. Callbacks post all widget
 * work through Display.asyncExec so that it runs on the UI thread. A successful start or stop of a
 * task, or a successful manager start, triggers a fresh tasks-information request, whose callback
 * refreshes the table and sets the manager buttons.
 */
package com.norbevia.cm.cmtasks.ui;

import com.norbevia.cm.cmtasks.model.CMTaskInformation;
import com.norbevia.cm.cmtasks.request.StartStopTaskRequest;
import com.norbevia.cm.cmtasks.request.StartStopTasksManagerRequest;
import com.norbevia.cm.cmtasks.request.TasksInformationRequest;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The CMTasks plugin main panel.
 * 
 */
public class CMTasksInformationMainPanel extends Composite {

	/**
	 * These are the column headers, indexed by the COL_ constants below. The label provider and
	 * the sorter switch on the same indices, so all three must stay in step.
	 */
	public static final String[] COL_PROPS = new String[] { "Task Name", "Queue Name", "Running State" };

	public static final int COL_TASK_NAME = 0;
	public static final int COL_QUEUE_NAME = 1;
	public static final int COL_RUNNING_STATE = 2;

	private Table tasksInformationTable;
	private TableViewer tasksInformationTableViewer;
	private Button startTaskButton;
	private Button stopTaskButton;
	private Button startTasksManagerButton;
	private Button stopTasksManagerButton;

	/**
	 * Each request object is created once and reused for every send. The start/stop requests are
	 * reconfigured just before each send, and the information request also serves as the table
	 * viewer's input.
	 */
	private TasksInformationRequest tasksInformationRequest = new TasksInformationRequest();
	private StartStopTaskRequest startStopTaskRequest = new StartStopTaskRequest();
	private StartStopTasksManagerRequest startStopTasksManagerRequest = new StartStopTasksManagerRequest();

	/**
	 * There is one callback instance per kind of request, shared by every send of that kind.
	 */
	private TasksInformationRequestCallback tasksInformationRequestCallBack = new TasksInformationRequestCallback();
	private StartStopTaskRequestCallback startStopTaskRequestCallback = new StartStopTaskRequestCallback();
	private StartTasksManagerRequestCallback startTasksManagerRequestCallback = new StartTasksManagerRequestCallback();
	private StopTasksManagerRequestCallback stopTasksManagerRequestCallback = new StopTasksManagerRequestCallback();

	/**
	 * Class constructor.
	 * 
	 * @param parent the parent composite
	 */
	public CMTasksInformationMainPanel(Composite parent) {
		super(parent, SWT.NONE);
		createUI();
	}

	/*
	 * Create the UI of the Panel.
	 */
	private void createUI() {

		// create the main layout, with 1 columns, not equal sizes
		GridLayout mainLayout = new GridLayout(1, false);
		this.setLayout(mainLayout);

		// create the tasks information group
		Group tasksInformationGroup = new Group(this, SWT.NONE);
		tasksInformationGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// This group has two columns: the table on the left and the button column on the right.
		tasksInformationGroup.setLayout(new GridLayout(2, false));
		tasksInformationGroup.setText("Tasks Information");

		// create the tasks information table
		int style = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
		this.tasksInformationTable = GUIHelper.createTable(tasksInformationGroup, style, true, true);
		GridData data = new GridData(GridData.FILL, GridData.FILL, false, true);
		this.tasksInformationTable.setLayoutData(data);

		// A single sorter is shared by all three columns, and each header click tells it which
		// index to sort on.
		TasksInformationTableSorter tableSorter = new TasksInformationTableSorter();
		createTableColumn(COL_PROPS[COL_TASK_NAME], tableSorter, COL_TASK_NAME, 150);
		createTableColumn(COL_PROPS[COL_QUEUE_NAME], tableSorter, COL_QUEUE_NAME, 150);
		createTableColumn(COL_PROPS[COL_RUNNING_STATE], tableSorter, COL_RUNNING_STATE, 150);

		tasksInformationTableViewer = new TableViewer(this.tasksInformationTable);
		tasksInformationTableViewer.setContentProvider(new TasksInformationTableContentProvider());
		tasksInformationTableViewer.setLabelProvider(new TasksInformationTableLabelProvider());
		tasksInformationTableViewer.setSorter(tableSorter);
		// The request object itself, not a copy of its list, is the viewer input. The viewer is
		// never given a new input, so each refresh re-reads that same object after a parse.
		tasksInformationTableViewer.setInput(tasksInformationRequest);
		tasksInformationTableViewer.addSelectionChangedListener(new TaskSelectionListener());

		// create the buttons group
		Composite buttonsColumn = new Composite(tasksInformationGroup, SWT.NONE);
		buttonsColumn.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, true));
		buttonsColumn.setLayout(new GridLayout(1, false));

		// create the buttons (start/stop task, start/stop task's manager)
		data = new GridData();
		// One GridData is shared by all four buttons, so each gets the same 115-pixel width hint.
		data.widthHint = 115;
		// The task buttons assume that a row is selected, because they are enabled only while the
		// selection listener sees one. The task name is read from the table cell text in the name
		// column.
		startTaskButton = GUIHelper.createButton(buttonsColumn, SWT.PUSH, "Start Task", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				startStopTaskRequest.setStartTask();
				startStopTaskRequest.setTaskName(tasksInformationTable.getSelection()[0].getText(COL_TASK_NAME));
				sendRequest(startStopTaskRequest, startStopTaskRequestCallback);
			}
		});
		startTaskButton.setLayoutData(data);
		// All four buttons start disabled. The task buttons wait for a row selection, and the
		// manager buttons wait for the first tasks-information response.
		startTaskButton.setEnabled(false);

		stopTaskButton = GUIHelper.createButton(buttonsColumn, SWT.PUSH, "Stop Task", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				startStopTaskRequest.setStopTask();
				startStopTaskRequest.setTaskName(tasksInformationTable.getSelection()[0].getText(COL_TASK_NAME));
				sendRequest(startStopTaskRequest, startStopTaskRequestCallback);
			}
		});
		stopTaskButton.setLayoutData(data);
		stopTaskButton.setEnabled(false);

		// Start and stop of the manager share one request object. They differ only in the action
		// that is set and in which callback receives the result.
		startTasksManagerButton = GUIHelper.createButton(buttonsColumn, SWT.PUSH, "Start Task's Manager",
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						startStopTasksManagerRequest.setStartManager();
						sendRequest(startStopTasksManagerRequest, startTasksManagerRequestCallback);
					}
				});
		startTasksManagerButton.setLayoutData(data);
		startTasksManagerButton.setEnabled(false);

		stopTasksManagerButton = GUIHelper.createButton(buttonsColumn, SWT.PUSH, "Stop Task's Manager",
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						startStopTasksManagerRequest.setStopManager();
						sendRequest(startStopTasksManagerRequest, stopTasksManagerRequestCallback);
					}
				});
		stopTasksManagerButton.setLayoutData(data);
		stopTasksManagerButton.setEnabled(false);
	}

	/*
	 * Create a new table column.
	 */
	private void createTableColumn(String text, final TasksInformationTableSorter sorter, final int index, int width) {

		// Clicking a header updates the shared sorter and also sets SWT's sort indicator on the
		// table.
		final TableColumn column = GUIHelper.createTableColumn(tasksInformationTable, SWT.LEFT, text, width);

		column.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// setColumn flips the sorter's own direction when the same index is clicked again.
				// The header arrow is computed separately below from the table's state.
				sorter.setColumn(index);
				int dir = tasksInformationTableViewer.getTable().getSortDirection();
				// For example, clicking Queue Name twice sets the arrow to DOWN on the first
				// click, because the column differs, and then flips it to UP on the second click.
				if (tasksInformationTableViewer.getTable().getSortColumn() == column) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					dir = SWT.DOWN;
				}
				tasksInformationTableViewer.getTable().setSortDirection(dir);
				tasksInformationTableViewer.getTable().setSortColumn(column);
				// refresh re-sorts the rows with the updated sorter.
				tasksInformationTableViewer.refresh();
			}
		});
	}

	/**
	 * Sends a request to CM in order to get the latest tasks information.
	 */
	public void refreshDataFromCM() {
		// The response is handled by TasksInformationRequestCallback, which also sets the manager
		// buttons.
		sendRequest(tasksInformationRequest, tasksInformationRequestCallBack);
	}

	private void sendRequest(CMRequest request, RequestCompletionCallback callBack) {
		// Completion, success or failure, is reported later through callBack.notifyCompletion
		// rather than as a return value.
		CMCommunicator.getInstance().sendRequest(request, callBack);
	}

	private void showMessage(String message) {
		// Opens a dialog, so it must run on the UI thread; every caller here reaches it from
		// inside an asyncExec runnable.
		MessageDialog.openError(tasksInformationTableViewer.getControl().getShell(), "CMTrace", message);
	}

	private class TaskSelectionListener implements ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {

			// The viewer's elements are CMTaskInformation rows, so the first selected element is
			// cast to that type. With SWT.SINGLE there is at most one.
			StructuredSelection selection = (StructuredSelection) event.getSelection();
			Iterator<?> selectionIterator = selection.iterator();

			if (selectionIterator.hasNext()) {
				CMTaskInformation taskInformation = (CMTaskInformation) selectionIterator.next();
				enableTaskButtons(taskInformation.getRunningState());
			} else {
				// An empty selection disables both task buttons.
				disableTaskButtons();
			}

		}
	}

	private void enableTaskButtons(String runningState) {

		// A task whose state is Running or Scheduled, matched without regard to case, can only be
		// stopped. Any other state, for example Stopped, enables only Start. Exactly one of the
		// two buttons ends up enabled.
		if (runningState.equalsIgnoreCase("Running") || runningState.equalsIgnoreCase("Scheduled")) {
			stopTaskButton.setEnabled(true);
			startTaskButton.setEnabled(false);
		} else {
			stopTaskButton.setEnabled(false);
			startTaskButton.setEnabled(true);
		}

	}

	private void disableTaskButtons() {
		stopTaskButton.setEnabled(false);
		startTaskButton.setEnabled(false);
	}

	private class TasksInformationRequestCallback implements RequestCompletionCallback {

		public void notifyCompletion(CMRequest request, final CMToolsException e) {
			// This work is posted to the UI thread. A successful reply is taken to mean the
			// manager is started. A failure is taken to mean the manager is stopped: the stale
			// list is emptied and the error is shown.
			tasksInformationTableViewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (e == null) {
						toggleStartStopTasksManagerButtons(true);
						tasksInformationTableViewer.refresh();
					} else {
						toggleStartStopTasksManagerButtons(false);
						// Clearing the shared list and then refreshing removes the rows left from
						// the last successful response.
						tasksInformationRequest.getTasksInformation().clear();
						tasksInformationTableViewer.refresh();
						showMessage(e.getMessage());
					}
				}
			});
		}

		/**
		 * The resend flag is ignored, so both overloads handle the result in the same way.
		 */
		public void notifyCompletion(CMRequest request, final CMToolsException e, boolean isRequestBeingResent) {
			notifyCompletion(request, e);
		}

	}

	private class StartStopTaskRequestCallback implements RequestCompletionCallback {

		public void notifyCompletion(CMRequest request, final CMToolsException e) {
			// On success a tasks-information request follows, so the table and the manager buttons
			// reflect the new state. Only the error path posts work to the UI thread.
			if (e == null) {
				sendRequest(tasksInformationRequest, tasksInformationRequestCallBack);
			} else {
				tasksInformationTableViewer.getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {
						showMessage(e.getMessage());
					}
				});
			}
		}

		public void notifyCompletion(CMRequest request, final CMToolsException e, boolean isRequestBeingResent) {
			notifyCompletion(request, e);
		}

	}

	private class StartTasksManagerRequestCallback implements RequestCompletionCallback {

		public void notifyCompletion(CMRequest request, final CMToolsException e) {
			// On success this re-reads the task list, and that request's callback then enables
			// only Stop Task's Manager.
			if (e == null) {
				sendRequest(tasksInformationRequest, tasksInformationRequestCallBack);
			} else {
				tasksInformationTableViewer.getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {
						showMessage(e.getMessage());
					}
				});
			}
		}

		public void notifyCompletion(CMRequest request, final CMToolsException e, boolean isRequestBeingResent) {
			notifyCompletion(request, e);
		}

	}

	private class StopTasksManagerRequestCallback implements RequestCompletionCallback {

		public void notifyCompletion(CMRequest request, final CMToolsException e) {
			// A successful stop clears the list and the table and enables only Start Task's
			// Manager. No new information request is sent.
			tasksInformationTableViewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (e == null) {
						toggleStartStopTasksManagerButtons(false);
						tasksInformationRequest.getTasksInformation().clear();
						tasksInformationTableViewer.refresh();
					} else {
						showMessage(e.getMessage());
					}
				}
			});
		}

		public void notifyCompletion(CMRequest request, final CMToolsException e, boolean isRequestBeingResent) {
			notifyCompletion(request, e);
		}

	}

	/**
	 * Keeps the two manager buttons mutually exclusive: true enables only Stop and false enables
	 * only Start.
	 */
	private void toggleStartStopTasksManagerButtons(boolean tasksManagerStarted) {
		if (tasksManagerStarted) {
			startTasksManagerButton.setEnabled(false);
			stopTasksManagerButton.setEnabled(true);
		} else {
			startTasksManagerButton.setEnabled(true);
			stopTasksManagerButton.setEnabled(false);
		}
	}

}
