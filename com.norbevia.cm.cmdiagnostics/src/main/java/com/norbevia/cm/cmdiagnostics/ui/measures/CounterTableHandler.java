/*
 * Wraps a JFace table that lists counters in four columns and lets the user tick which of them are
 * selected. The content provider, label provider and cell modifier all read the handler's editable
 * flag and its shared selected set. In edit mode every counter is shown with a check image, and
 * otherwise only the selected counters are shown, with no images. A tick goes through the cell
 * modifier, which updates the set, refreshes that row and notifies the optional listener. Clicking
 * a column header updates a comparator that sorts rows by that column's label text, and
 * setAllCounters must run before edit mode needs elements.
 */
package com.norbevia.cm.cmdiagnostics.ui.measures;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class CounterTableHandler {
	/**
	 * These indexes address COL_NAMES, the cell editor array and the column creation order in
	 * configureTableViewer, so all three must stay in the same order.
	 */
	public static final int COL_CHECK = 0;
	public static final int COL_NAME = 1;
	public static final int COL_TYPE = 2;
	public static final int COL_DESCRIPTION = 3;
	/**
	 * These are installed as the viewer's column properties, so the cell modifier tells columns
	 * apart by comparing against these strings rather than by index.
	 */
	public static final String[] COL_NAMES = new String[] {
		"",
		"Name",
		"Type",
		"Description",
	};
	
	/**
	 * Called after each tick change made through the check column, once the selected set is
	 * already updated.
	 */
	public interface CounterSelectionChangeListener {
		public void counterSelectionChanged();
	}
	
	
	/*
	 * Content provider
	 */
	private class CounterTableContentProvider implements IStructuredContentProvider {
		/**
		 * The viewer's input is ignored and rows come from the handler's own state: every counter
		 * in edit mode, where allCounters must already be set, or only the selected counters
		 * otherwise.
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			if (isEditable()) {
				return getAllCounters().toArray();
			} else {
				return selectedCounters.toArray();
			}
		}

		@Override
		public void dispose() {
			// Do nothing
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Do nothing
		}
	}

	/*
	 * Label provider
	 */
	private class CounterLableProvider extends LabelProvider implements ITableLabelProvider {
		private Image checked;
		private Image unchecked;
		
		/**
		 * Both check images are looked up once here from the core plugin's image registry and
		 * reused for every row.
		 */
		private CounterLableProvider() {
			ImageRegistry registry = CMToolsCorePlugin.getDefault().getImageRegistry();
			checked = registry.get("CHECKED");
			unchecked = registry.get("UNCHECKED");
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			// Only the check column gets an image, and only in edit mode, so a read-only table
			// shows its selected counters without check marks.
			if (columnIndex != COL_CHECK || !isEditable()) {
				return null;
			}
			
			Counter colCounter = (Counter) element;
			
			if (selectedCounters.contains(colCounter)) {
				return checked;
			} else {
				return unchecked;
			}
		}

		/**
		 * The sort comparator uses this too; the check column and any unknown index yield an empty
		 * string.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			Counter counter = (Counter) element;
			switch (columnIndex) {
			case COL_NAME:
				return counter.getName();
			case COL_TYPE:
				return counter.getType();
			case COL_DESCRIPTION:
				return counter.getDescription();
			}
			return "";
		}
	}

	/*
	 * Cell editor handler.
	 */
	private class TriggerCellEditor implements ICellModifier {
		/**
		 * Only the check column is editable, and only in edit mode, so the text editors installed
		 * for the other columns never open.
		 */
		@Override
		public boolean canModify(Object element, String property) {
			if (isEditable() && property.equals(COL_NAMES[COL_CHECK])) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The check column returns a Boolean, which is the value type CheckboxCellEditor works
		 * with.
		 */
		@Override
		public Object getValue(Object element, String property) {
			Counter counter = (Counter) element;
			if (property.equals(COL_NAMES[COL_CHECK])) {
				return selectedCounters.contains(counter);
			} else if (property.equals(COL_NAMES[COL_NAME])) {
				return counter.getName();
			} else if (property.equals(COL_NAMES[COL_TYPE])) {
				return counter.getType();
			} else if (property.equals(COL_NAMES[COL_DESCRIPTION])) {
				return counter.getDescription();
			} else {
				return null;
			}
		}

		@Override
		public void modify(Object element, String property, Object value) {
			// The viewer passes the TableItem here rather than the counter, so the counter is read
			// from the item's data.
			if (element instanceof TableItem && property.equals(COL_NAMES[COL_CHECK])){
				Counter counter = (Counter) ((TableItem) element).getData();
				// A false value unticks; a true value adds, and adding a counter that is already
				// in the HashSet leaves it unchanged.
				if ((Boolean)value == false) {
					selectedCounters.remove(counter);
				} else {
					selectedCounters.add(counter);
				}
				// Only this row is refreshed so its check image switches; the listener is notified
				// after the set has changed.
				tableViewer.refresh(counter);
				
				if (selectionChangeListener != null) {
					selectionChangeListener.counterSelectionChanged();
				}
			}
		}
	}

	/**
	 * Rows are ordered by String.compareTo on their label text, so sorting is lexicographic and
	 * case-sensitive; for "b" against "a" the result is positive, then reversed unless the
	 * direction is SWT.UP.
	 */
	private static class DirectionalViewerComparator extends ViewerComparator {
		private CounterLableProvider labelProvider;
		private int direction;
		private int column;
		
		public DirectionalViewerComparator(CounterLableProvider labelProvider) {
			this.labelProvider = labelProvider;
		}
		
		public void setState(int direction, int column) {
			this.direction = direction;
			this.column = column;
		}

		public int compare(Viewer viewer, Object e1, Object e2) {
			String value1 = labelProvider.getColumnText(e1, column);
			String value2 = labelProvider.getColumnText(e2, column);			
			int result = value1.compareTo(value2);
			// Every direction other than SWT.UP reverses the order, SWT.DOWN included.
			result = direction == SWT.UP ? result : -1 * result;
			return result;
		}		
	}
	
	// to support sorting
	private class ColumnSortListener extends SelectionAdapter {
		/**
		 * Clicking the current sort column flips its direction; clicking another column makes it
		 * the sort column but keeps the table's current direction.
		 */
		public void widgetSelected(SelectionEvent e) {
			Table table = tableViewer.getTable();
			
			if (!(e.widget instanceof TableColumn)) {
				return;
			}
			
			TableColumn source = (TableColumn)e.widget;
			// The column is found by identity among the table's columns, and that index matches
			// the COL_ constants because columns are created in that order.
			int columnIndex = indexOf(table.getColumns(), source);
			if (columnIndex < 0) {
				return;
			}		
			
			if (table.getSortColumn() == source) {
				if (table.getSortDirection() == SWT.UP) {
					table.setSortDirection(SWT.DOWN);
				} else {
					table.setSortDirection(SWT.UP);
				}
			} else {
				table.setSortColumn(source);
			}
			
			// The comparator gets the new state before the refresh so that the viewer re-sorts
			// with it.
			comparator.setState(table.getSortDirection(), columnIndex);
			tableViewer.refresh();
		}
	}
	
	private TableViewer tableViewer;
	private DirectionalViewerComparator comparator;
	private ColumnSortListener sortListener;
	private CounterLableProvider labelProvider;
	private CounterTableContentProvider contentProvider;
	/**
	 * This starts true, so a new table shows all counters with checkboxes.
	 */
	private boolean editable = true;
	private ArrayList<Counter> allCounters;
	/**
	 * This set is shared by the content provider, label provider and cell modifier, and it matches
	 * counters through their equals and hashCode.
	 */
	private HashSet<Counter> selectedCounters;
	private CounterSelectionChangeListener selectionChangeListener;	

	/**
	 * The providers, comparator and listener are created before configureTableViewer, which
	 * installs them on the viewer.
	 */
	public CounterTableHandler(Composite parent) {
		tableViewer = new TableViewer(parent);
		selectedCounters = new HashSet<Counter>();
		
		labelProvider = new CounterLableProvider();
		contentProvider = new CounterTableContentProvider();
		comparator = new DirectionalViewerComparator(labelProvider);
		sortListener = new ColumnSortListener();
		
		configureTableViewer();
	}
	
	/**
	 * A full refresh is needed because both the set of rows and the check images depend on this
	 * flag.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		tableViewer.refresh();
	}
	
	public void setCounterSelectionChangeListener(CounterSelectionChangeListener listener) {
		this.selectionChangeListener = listener;
	}
	
	private void configureTableViewer() {
		tableViewer.setLabelProvider(labelProvider);
		tableViewer.setContentProvider(contentProvider);
		tableViewer.setColumnProperties(COL_NAMES);
		Table table = tableViewer.getTable();
		
		// Checkbox column, check images are shown only in edit mode
		TableColumn col0 = new TableColumn(table, SWT.NONE);
		col0.setText("");
		col0.setWidth(22);
		
		// Name column
		TableColumn col1 = new TableColumn(table, SWT.NONE);
		col1.setText("Name");
		col1.setWidth(100);
		col1.addSelectionListener(sortListener);
		
		// Type column
		TableColumn col2 = new TableColumn(table, SWT.NONE);
		col2.setText("Type");
		col2.setWidth(100);
		col2.addSelectionListener(sortListener);
		
		// Description column
		TableColumn col3 = new TableColumn(table, SWT.NONE);
		col3.setText("Description");
		col3.setWidth(300);
		col3.addSelectionListener(sortListener);
		
		CellEditor[] editors = new CellEditor[4];
		editors[COL_CHECK] = new CheckboxCellEditor(table);
		editors[COL_NAME] = new TextCellEditor(table);
		editors[COL_TYPE] = new TextCellEditor(table);
		editors[COL_DESCRIPTION] = new TextCellEditor(table);
		
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new TriggerCellEditor());
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);

		tableViewer.setComparator(comparator);
		// The initial sort is by name, ascending, and the header's sort indicator is set to match
		// it.
		comparator.setState(SWT.UP, COL_NAME);
		table.setSortColumn(col1);
		table.setSortDirection(SWT.UP);
	}
	
	/**
	 * The caller gets a new list, so changing it does not touch the selection; the order follows
	 * the HashSet, not the table.
	 */
	public ArrayList<Counter> getSelectedCounters() {
		return new ArrayList<Counter>(selectedCounters);
	}
	
	/**
	 * The handler itself is set as the input, which makes the viewer re-read its elements; the
	 * content provider never uses the input value.
	 */
	public void setSelectedCounters(List<Counter> counters) {
		selectedCounters.clear();
		selectedCounters.addAll(counters);
		tableViewer.setInput(this);
	}

	/**
	 * This returns the stored list itself, not a copy, and it is null until setAllCounters is
	 * called.
	 */
	public ArrayList<Counter> getAllCounters() {
		return allCounters;
	}

	public void setAllCounters(ArrayList<Counter> allCounters) {
		this.allCounters = allCounters;
		tableViewer.refresh();
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * Linear search by identity; it returns -1 when the column is not in the array.
	 */
	private static int indexOf(TableColumn[] array, TableColumn column) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == column) {
				return i;
			}
		}
		return -1;
	}

	public void setLayoutData(GridData gridData) {
		tableViewer.getTable().setLayoutData(gridData);		
	}
}
