package com.norbevia.cm.cmdiagnostics.ui.report;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.model.ReportTable;
import com.norbevia.cm.cmdiagnostics.prefs.ReportPanelColumnPreferences;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * ReportTableHandler manages a table built atop a TableViewer. It accepts a
 * ReportTable object and displays it in the TableViewer it was given, taking
 * care of sorting and column formatting internally. It also supports columns
 * with differing formats, by consulting preferences kept in a
 * ReportPanelColumnPreferences.
 */
public class ReportTableHandler
{

	private class ReportTableContentProvider implements IStructuredContentProvider
	{

		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		public Object[] getElements(Object inputElement)
		{
			if (inputElement instanceof ReportTable)
			{
				ReportTable report = (ReportTable) inputElement;
				return report.getRows().toArray();
			}
			else
			{
				return new Object[0];
			}
		}
	}

	private class ReportTableLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		public String getColumnText(Object element, int columnIndex)
		{
			if (element instanceof ReportTable.ReportTableRow)
			{
				// The format is looked up by column header text, so columns sharing a name share a
				// format.
				String currentColumnName = table.getColumn(columnIndex).getText();
				ReportTable.ReportTableRow row = (ReportTable.ReportTableRow) element;
				// Rows shorter than the header list show an empty cell rather than failing on a
				// missing index.
				if (columnIndex < row.getSize())
				{
					ColumnFormat format = preferences.getColumnFormat(currentColumnName);
					return format.format(row.getCell(columnIndex));
				}
			}
			return null;
		}
	}

	private class ReportTableColumnSorter extends ViewerSorter implements SelectionListener
	{

		private int column;
		private boolean ascending;
		private TableColumn lastSortedColumn;

		/**
		 * Reads the sort state back from the table, so it must run after the sort column and
		 * direction are set.
		 */
		public void setup()
		{
			ascending = table.getSortDirection() == SWT.UP;
			TableColumn tc = table.getSortColumn();
			// Maps the header text to the report's own column index, which is what rows are
			// indexed by.
			column = reportTable.getColumnIndex(tc.getText());
		}

		public int compare(Viewer viewer, Object e1, Object e2)
		{
			try
			{
				ReportTable.ReportTableRow row1 = (ReportTable.ReportTableRow) e1;
				ReportTable.ReportTableRow row2 = (ReportTable.ReportTableRow) e2;
				String cell1 = row1.getCell(column);
				String cell2 = row2.getCell(column);
				int compare = 0;

				// depending on column type, compare will have different
				// behavior; type 0 holds whole numbers
				if (reportTable.getColumnType(column) == 0)
				{
					compare = compareWholeNumbers(cell1, cell2);
				}
				else
				{
					// String.compareTo will do fine in this case
					compare = cell1.compareTo(cell2);
				}

				// Flips the sign for descending order while keeping equal rows equal.
				return ascending ? compare : compare * -1;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			return 0;
		}

		/**
		 * compareWholeNumbers compares the number and returns -1 if num1 is
		 * less than num2, 0 if they are equal, and 1 if num1 is greater than
		 * num2
		 */
		public int compareWholeNumbers(String num1, String num2)
		{
			try
			{
				long one = Long.parseLong(num1);
				long two = Long.parseLong(num2);

				long delta = one - two;
				return delta < 0 ? -1
						: delta > 0 ? 1
								: 0;
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}

		public void widgetDefaultSelected(SelectionEvent e)
		{
			widgetSelected(e);
		}

		public void widgetSelected(SelectionEvent e)
		{
			TableColumn column = (TableColumn) e.getSource();
			table.setSortColumn(column);
			// Clicking the same header again reverses the direction; a new header always starts
			// ascending.
			if (column == lastSortedColumn)
			{
				ascending = !ascending;
				table.setSortDirection(ascending ? SWT.UP : SWT.DOWN);
			}
			else
			{
				table.setSortDirection(SWT.UP);
			}
			// Kept so the next click can tell a repeat from a new column.
			lastSortedColumn = column;
			setup();
			tableViewer.refresh();
		}
	}

	private ReportTableContentProvider contentProvider;
	private ReportTableLabelProvider labelProvider;
	private ReportTableColumnSorter sorter;
	private TableViewer tableViewer;
	private Table table;
	private ReportTable reportTable;
	private ReportPanelColumnPreferences preferences;

	public ReportTableHandler(TableViewer viewer)
	{
		tableViewer = viewer;
		table = tableViewer.getTable();
		preferences = CMDiagnosticsPlugin.getDefault().getReportTableColumnPrefs();

		contentProvider = new ReportTableContentProvider();
		labelProvider = new ReportTableLabelProvider();
		sorter = new ReportTableColumnSorter();
		configureTable();
	}

	private void configureTable()
	{
		// Register content provider and label provider
		tableViewer.setContentProvider(contentProvider);
		tableViewer.setLabelProvider(labelProvider);

		// show column headers and grid lines
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);

		tableViewer.setSorter(sorter);

		// also, all of our tables have a right-click menu
		MenuManager manager = new MenuManager();

		final Action configureColumnsAction = new Action("Configure Columns") {
			public void run()
			{
				ColumnFormatDialog dialog = new ColumnFormatDialog(table.getShell(),
						table.getColumns(), preferences);
				if (dialog.open() == Window.OK)
				{
					// if OK, refresh table to reflect new format
					tableViewer.refresh();
				}
			}
		};

		manager.add(configureColumnsAction);
		manager.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager)
			{
				// The dialog needs at least one column to list, so the action is off for an empty
				// table.
				if (table.getColumnCount() == 0)
				{
					configureColumnsAction.setEnabled(false);
				}
				else
				{
					configureColumnsAction.setEnabled(true);
				}
			}
		});
		table.setMenu(manager.createContextMenu(table));
		
		table.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0)
			{
				// remember column widths when we're closing
				saveColumnWidths(table.getColumns());
			}
		});
	}

	public void setInput(ReportTable report)
	{
		reportTable = report;
		if (report != null)
		{
			// if it's anything other than null,
			// then adjust the columns and proceed
			adjustColumns(report);
		}
		tableViewer.setInput(report);
	}

	private void adjustColumns(ReportTable report)
	{
		String[] columnHeaders = report.getColumnNames();

		Table table = tableViewer.getTable();
		TableColumn[] columns = table.getColumns();

		// store widths so they can be restored later
		saveColumnWidths(columns);
		
		// move columns around if necessary
		adjustTableColumns(columnHeaders, columns);

		// restore widths from preferences
		adjustColumnWidths(table.getColumns());
	}

	private void adjustTableColumns(String[] columnHeaders,
			TableColumn[] columns)
	{
		int index;
		// for each column header
		for (index = 0; index < columnHeaders.length; index++)
		{
			TableColumn currentColumn;

			if (index < columns.length)
			{
				// reuse an existing column of the table
				currentColumn = columns[index];
			}
			else
			{
				// otherwise create another
				currentColumn = new TableColumn(table, SWT.NONE);
				// and make sure it's sortable
				currentColumn.addSelectionListener(sorter);
			}

			// set the text to meet the column header
			currentColumn.setText(columnHeaders[index]);
		}

		// Columns beyond the new header count are disposed so the table matches the report width.
		if (index < columns.length)
		{
			// dispose of any remaining columns
			for (; index < columns.length; index++)
			{
				columns[index].dispose();
			}
		}
	}

	private void adjustColumnWidths(TableColumn[] columns)
	{
		for (TableColumn column : columns)
		{
			int width = preferences.getColumnWidth(column.getText());
			column.setWidth(width);
		}
	}

	private void saveColumnWidths(TableColumn[] columns)
	{
		for (TableColumn column : columns)
		{
			preferences.setColumnWidth(column.getText(), column.getWidth());
		}
	}
}
