package com.norbevia.cm.cmtop.ui.panels;

import com.norbevia.cm.cmtools.core.dialogs.RadioButtonChoiceDialog;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.CMTopTable;
import com.norbevia.cm.cmtop.core.data.RollingCMTopTable;
import com.norbevia.cm.cmtop.core.data.SessionStateFilter;
import com.norbevia.cm.cmtop.core.data.filters.CMTopRowFilter;
import com.norbevia.cm.cmtop.core.io.CMTopTableDelimitedWriter;
import com.norbevia.cm.cmtop.core.io.CMTopTableWriter;
import com.norbevia.cm.cmtop.core.io.CMTopTableXMLOutputter;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterList;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterListViewer;
import com.norbevia.cm.cmtop.ui.table.CMTopColumnSorter;
import com.norbevia.cm.cmtop.ui.table.CMTopTableRenderer;
import com.norbevia.cm.cmtop.views.CMTopView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * Describes a generic panel that has a rolling "history" table attached to the main output table
 * </p>
 */
public abstract class CMTopPanelWithTable extends AbstractCMTopPanel implements CMTopRowFilterList
{
	/* ********************************************************** */
	/*                          Constants                         */
	/* ********************************************************** */
	 /** label text for history table when enabled */
    public static final String HISTORY_LABEL_ENABLED = "History:";
    
    /** label text for history table when disabled */
    public static final String HISTORY_LABEL_DISABLED = "History (Disabled):";
    
    /** tooltip to set when history disabled */
    public static final String HISTORY_LABEL_DISABLED_TOOLTIP = "To enable change in preferences";
    
	/* ********************************************************** */
	/*                            GUI                             */
	/* ********************************************************** */
    /** sash separating main table from history table */
    protected SashForm m_sash;
    
    /** main table */
    protected Table m_table;
    
    /** table cursor for main table */
    protected TableCursor m_cursor;
    
    /** SWT content handler to display data in main table */
    protected CMTopTable m_topTable;
    
    /** table viewer for main table */
    protected TableViewer m_viewer; 
    
    /** Column sort listeners for both tables */
    protected ArrayList<ColumnSelectionListener> m_colSortListeners = new ArrayList<ColumnSelectionListener>();
    
    /** Composite to hold history table */
    protected Composite m_historyComp;
    
    /** table to hold history */
    protected Table m_tableHistory;
    
    /** SWT content handler to display history data */
    protected RollingCMTopTable m_topTableHistory;
    
    /** table viewer for history table */
    protected TableViewer m_viewerHistory;
    
    /** Label above history table */
    protected Label m_labelHistoryTitle;
    
    /** Checkbox for showing the table below */
    protected Button showHistory;
    
    /** checkbox for whether to apply filters */
    protected Button m_buttonFilter;
    
    /** combo listing columns to filter on */
    protected Combo m_comboFilterColumnNames;
    
    /** combo listing operations to use to filter */
    protected Combo m_comboFilterOperations;
    
    /** operand value to use during the filter */
    protected Text m_textFilterOperand;
    
    /* ********************************************************** */
	/*                      Internal Logic                        */
	/* ********************************************************** */
    /** filters currently held */
    protected List<CMTopRowFilter> m_filters = new ArrayList<CMTopRowFilter>();
    
    /** queue of objects that need notifying when the state of the filter list changes */
    protected List<CMTopRowFilterListViewer> m_filterListViewers = new ArrayList<CMTopRowFilterListViewer>();
    
    /**
	 * adaptor to help remove most of the boiler plate code for selection listeners in a re-usable way
	 */
	abstract class SelectionAdaptor implements SelectionListener
	{

		/**
		 * The default selection, such as pressing Enter, is handled the same as a plain selection.
		 */
		public void widgetDefaultSelected(SelectionEvent e) 
		{
			widgetSelected(e);
		}
		
	}
	
	/* ********************************************************** */
	/*                          Methods                           */
	/* ********************************************************** */
    /**
     * Constructs the panel
     * @param parent SWT composite to hold the panel
     * @param parentView GUI view delegate
     * @param notificationTopic topic to notify with errors
     */
	public CMTopPanelWithTable (Composite parent, CMTopView parentView, String notificationTopic)
	{
		// registerListeners runs during construction, before any field initializers of a subclass
		// have run.
		super (parent, parentView, notificationTopic);
		registerListeners();
	}

	/**
	 * {@inheritDoc}
	 */
	protected void constructGUI() 
	{
		GridLayout layout = new GridLayout(1, false);
		setLayout(layout);
		
		showHistory = GUIHelper.createButton(this, SWT.CHECK, "Show History", new SelectionAdaptor() 
		{
			public void widgetSelected(SelectionEvent e) {
				if (showHistory.getSelection()==true)
				{
					// Equal weights split the sash evenly, and a weight of 0 collapses the history
					// pane to hide it.
					m_sash.setWeights(new int[] { 1, 1 });
				}
				else
				{
					m_sash.setWeights(new int[] { 1, 0 });
				}
			}
		});
		
    	Composite filterRow = new Composite(this, SWT.NONE);
        GridLayout filterLayout = new GridLayout(4, false);
        filterRow.setLayout(filterLayout);
        GridData data = new GridData();
        data.horizontalIndent = 0;
        filterRow.setLayoutData(data);
		m_buttonFilter = GUIHelper.createButton(filterRow, SWT.CHECK, "Filter (Server-Side)", new SelectionAdaptor()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				boolean enabled = m_buttonFilter.getSelection();
				m_comboFilterColumnNames.setEnabled(enabled);
				m_comboFilterOperations.setEnabled(enabled);
				m_textFilterOperand.setEnabled(enabled);
			}
		});
		
		m_comboFilterColumnNames = GUIHelper.createCombo(filterRow, SWT.READ_ONLY | SWT.DROP_DOWN,  new String[0], null);
		data = new GridData();
		data.widthHint = 100;
		m_comboFilterColumnNames.setLayoutData(data);
		
		String[] symbols = new String[CMTopConstants.FILTER_SYMBOLS.size()];
		CMTopConstants.FILTER_SYMBOLS.toArray(symbols);
		m_comboFilterOperations = GUIHelper.createCombo(filterRow, SWT.READ_ONLY | SWT.DROP_DOWN, symbols, null);
		data = new GridData();
		data.widthHint = 100;
		m_comboFilterOperations.setLayoutData(data);
		
		m_textFilterOperand = GUIHelper.createText(filterRow, SWT.BORDER, null);
		data = new GridData();
		data.widthHint = 100;
		m_textFilterOperand.setLayoutData(data);
		
		// the filter controls stay disabled until the filter checkbox is selected
		m_comboFilterColumnNames.setEnabled(false);
		m_comboFilterOperations.setEnabled(false);
		m_textFilterOperand.setEnabled(false);
		
		// create the sash for the main table and the history table
		m_sash = new SashForm(this, SWT.VERTICAL);
		m_sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// make the main table
		m_table = createTable(SWT.BORDER, true, true, m_sash);
		m_cursor = new TableCursor(m_table, SWT.NONE);
		m_cursor.setMenu(buildMenu()); 
		m_topTable = new CMTopTable();
		initializeColumns(m_viewer, m_table, m_topTable);
		m_viewer = new TableViewer(m_table);
		CMTopTableRenderer renderer2 = new CMTopTableRenderer(m_viewer, m_topTable);
		m_viewer.setContentProvider(renderer2);
		m_viewer.setLabelProvider(renderer2);
		m_viewer.setInput(m_topTable);
		
		// make the history table
		m_historyComp = new Composite(m_sash, SWT.NONE);
		m_historyComp.setLayout(new GridLayout(1, false));
		m_labelHistoryTitle = GUIHelper.createLabel(m_historyComp, SWT.NONE, "");
		m_tableHistory = createTable(SWT.BORDER, true, true, m_historyComp);
		m_tableHistory.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_topTableHistory = new RollingCMTopTable(getHistoryRoll());
		initializeColumns(m_viewerHistory, m_tableHistory, m_topTableHistory);
		m_viewerHistory = new TableViewer(m_tableHistory);
		renderer2 = new CMTopTableRenderer(m_viewerHistory, m_topTableHistory);
		m_viewerHistory.setContentProvider(renderer2);
		m_viewerHistory.setLabelProvider(renderer2);
		m_viewerHistory.setInput(m_topTableHistory);
		// The history pane starts collapsed, which matches the unchecked "Show History" box.
		m_sash.setWeights(new int[] { 1, 0 });
		// TODO: will need some sort of listener for the sash bar here to update the weights if the user changes them?
		
		makeHistoryReflectState();

	}
	
	/**
	 * builds the menu for the cursor popup
	 */
	protected Menu buildMenu()
	{
		Menu result = new Menu(m_cursor);
		MenuItem copyItem = new MenuItem(result, SWT.NONE);
		copyItem.setText("Copy");
		copyItem.addSelectionListener(new SelectionListener ()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
			
			public void widgetSelected(SelectionEvent e)
			{
				int col = m_cursor.getColumn();
				TableItem item = m_cursor.getRow();
				// The cursor may not be on a row, and then nothing is copied.
				if (item != null)
				{
					String text = item.getText(col);
					postToClipboard(text);
				}
			}
		});
		return (result);
	}
	
	/**
	 * Sets the given columns as the items of the filter combobox
	 * @param cols columns to add
	 */
	public void setFilterColumnNames(String[] cols)
	{
		// setItems drops the current selection, so the selected name is remembered and reselected
		// only if it is still among the new columns.
		int selectionIndex = m_comboFilterColumnNames.getSelectionIndex();
		String currentSelection = null;
		if (selectionIndex != -1)
		{
			// save the current selection so we can try and reselect it
			currentSelection = m_comboFilterColumnNames.getItem(selectionIndex);
		}
		m_comboFilterColumnNames.setItems(cols);
		if (currentSelection != null)
		{
			int newIndex = getIndex(currentSelection, m_comboFilterColumnNames.getItems());
			if (newIndex != -1)
			{
				m_comboFilterColumnNames.select(newIndex);
			}
		}
	}
	
	/**
	 * builds a filter object from the GUI parts
	 * @return the filter, or null if no column or operation is selected
	 */
	protected SessionStateFilter buildFilter()
	{
		SessionStateFilter filter = null;
		int fieldIndex = m_comboFilterColumnNames.getSelectionIndex();
		int operatorIndex = m_comboFilterOperations.getSelectionIndex();
		// Null is returned unless both a column and an operation are selected. The operand is not
		// checked and may be empty.
		if (fieldIndex != -1 && operatorIndex != -1)
		{
			String field = m_comboFilterColumnNames.getItem(fieldIndex);
			// The operator is looked up by the combo index in FILTER_OPERATIONS, while the combo
			// items come from FILTER_SYMBOLS. Both lists must therefore keep the same order and
			// length.
			String operator = CMTopConstants.FILTER_OPERATIONS.get(operatorIndex);
			String operand = m_textFilterOperand.getText();
			filter = new SessionStateFilter(field, operator, operand);
		}
		return (filter);
	}
	
	/**
	 * gets the index of the given patter in the given list
	 * @param find pattern to find
	 * @param in list to find pattern in
	 * @return -1 if not found, index otherwise
	 */
	protected int getIndex(String find, String[] in)
	{
		for (int i = 0; i < in.length; i++)
		{
			// The match is exact and case-sensitive, and the first match wins.
			if (in[i].equals(find))
			{
				return (i);
			}
		}
		return (-1);
	}
	
	/**
	 * checks the state of the checkbox
	 * @return true if the filters need to be applied
	 */
	protected boolean getUseFilters()
	{
		return (m_buttonFilter.getSelection());
	}
	
	
	/**
	 * 
	 * @param roll maximum size of the history table
	 */
	public void setHistoryRoll(int roll)
	{
		m_topTableHistory.setRollingCount(roll);
		m_viewerHistory.refresh();
	}
	
	/**
	 * Sets the history table enabled or disabled depending on the settings
	 */
	protected void makeHistoryReflectState()
	{
		// Each time history is found disabled, the history table is cleared and greyed out. The
		// tooltip is set only on this path.
		if (historyEnabled() == true)
		{
			m_labelHistoryTitle.setText(HISTORY_LABEL_ENABLED);
			m_tableHistory.setEnabled(true);
		}
		else
		{
			m_labelHistoryTitle.setText(HISTORY_LABEL_DISABLED);
			m_labelHistoryTitle.setToolTipText(HISTORY_LABEL_DISABLED_TOOLTIP);
			m_tableHistory.setEnabled(false);
			m_historyComp.layout(true);
			clearHistoryTable();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void exportPressed() throws IOException 
	{
		CMTopTable toUse = null;
		// The choice dialog appears only when history is enabled, and cancelling it ends the
		// export without asking for a file.
		if (historyEnabled() == true)
		{
			RadioButtonChoiceDialog choiceDialog = new RadioButtonChoiceDialog(getShell(), "Save...", new String[] { "Save from main table", "Save from history table" });
			if (choiceDialog.open() == Window.OK)
			{
				if (choiceDialog.getSelectionIndex() == 0)
				{
					toUse = m_topTable;
				}
				else
				{
					toUse = m_topTableHistory;
				}
			}
			else
			{
				return;
			}
		}
		else
		{
			toUse = m_topTable;
		}
		
		FileDialog fd = new FileDialog(m_table.getShell(), SWT.SAVE);
        fd.setFilterExtensions(new String[] {"*.txt", "*.xml"});
        String path = fd.open();

        if (path != null)
        {
        	File file = new File(path);
        	CMTopTableWriter writer = null;
        	
        	// The writer is chosen by the path suffix: ".xml" gets XML output, and any other name
        	// is written tab-delimited.
        	if (path.endsWith(".xml"))
        	{
        		writer = new CMTopTableXMLOutputter(new FileWriter(file));
        	}
        	else
        	{
        		writer = new CMTopTableDelimitedWriter(new FileWriter(file), "\t");
        	}
        	writer.write(toUse);
        	writer.close();
        }
	}

	/**
	 * {@inheritDoc}
	 */
	public void outputLogContent(OutputStream out) throws IOException 
	{
		CMTopTableDelimitedWriter tableOut = new CMTopTableDelimitedWriter(new OutputStreamWriter(out), "\t");
		tableOut.write(m_topTable);
		tableOut.close();
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearData() 
	{
		updateTopTable(new CMTopTable());
		clearHistoryTable();
	}
	
	/**
	 * always returns true
	 */
	public boolean supportsFilters()
	{
		return (true);
	}

	/**
	 * getter for the filters
	 */
	public List<CMTopRowFilter> getFilters()
	{
		return (m_filters);
	}
	
	/**
	 * editor has changed it's parameters
	 * @param filter filter that changed
	 */
	public void filterChanged(CMTopRowFilter filter)
	{
		fireFilterChanged(filter);
	}
	
	/**
	 * adds the given filter to our list of filters
	 * @param added filter to add
	 */
	public void addFilter(CMTopRowFilter added)
	{
		m_filters.add(added);
		fireFilterAdded(added);
	}
	
	/**
	 * removes the given filter from the list of filters, and from the list of the tables the filter is applied to
	 * @param removed
	 */
	public void removeFilter(CMTopRowFilter removed)
	{
		m_filters.remove(removed);
		// The filter is also detached from both tables, and each viewer is refreshed only if its
		// table actually held the filter.
		if (m_topTable.removeFilter(removed) == true)
		{
			m_viewer.refresh();
		}
		if (m_topTableHistory.removeFilter(removed) == true)
		{
			m_viewerHistory.refresh();
		}
		fireFilterRemoved(removed);
	}
	
	/**
	 * Sets whether the given filter should be applied to the main table
	 * @param filter
	 * @param apply
	 */
	public void setFilterAppliedToMainTable(CMTopRowFilter filter, boolean apply)
	{
		boolean needToRefreshTable = false;
		if (apply == true)
		{
			// Adding or removing is skipped when the state already matches, so repeated calls are
			// harmless and trigger no refresh.
			if (m_topTable.isFilterApplied(filter) == false)
			{
				m_topTable.addFilter(filter);
				needToRefreshTable = true;
			}
		}
		else
		{
			if (m_topTable.isFilterApplied(filter) == true)
			{
				m_topTable.removeFilter(filter);
				needToRefreshTable = true;
			}
		}
		if (needToRefreshTable == true)
		{
			m_viewer.refresh();
		}
	}
	
	/**
	 * Sets whether the given filter should be applied to the history table
	 * @param filter
	 * @param apply
	 */
	public void setFilterAppliedToHistoryTable(CMTopRowFilter filter, boolean apply)
	{
		boolean needToRefreshTable = false;
		if (apply == true)
		{
			if (m_topTableHistory.isFilterApplied(filter) == false)
			{
				m_topTableHistory.addFilter(filter);
				needToRefreshTable = true;
			}
		}
		else
		{
			if (m_topTableHistory.isFilterApplied(filter) == true)
			{
				m_topTableHistory.removeFilter(filter);
				needToRefreshTable = true;
			}
		}
		if (needToRefreshTable == true)
		{
			m_viewerHistory.refresh();
		}
	}
	
	/**
	 * Returns whether the given filter is applied to the main table
	 * @param filter
	 * @return true if the filter is applied to the main table
	 */
	public boolean isAppliedToMainTable(CMTopRowFilter filter)
	{
		return (m_topTable.isFilterApplied(filter));
	}
	
	/**
	 * Returns whether the given filter is applied to the history table
	 * @param filter
	 * @return true if the filter is applied to the history table
	 */
	public boolean isAppliedToHistoryTable(CMTopRowFilter filter)
	{
		return (m_topTableHistory.isFilterApplied(filter));
	}
	
	/**
	 * Returns a compiled schema from both tables
	 * 
	 * @return master row merged from both tables
	 */
	public CMTopMasterRow getSchema()
	{
		// The result is the union of both tables' columns, so a filter editor can offer columns
		// seen in either table.
		CMTopMasterRow compiled = new CMTopMasterRow();
		compiled.merge(m_topTable.getMasterRow());
		compiled.merge(m_topTableHistory.getMasterRow());
		return (compiled);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean validate(CMTopRowFilter filter)
	{
		// we validate if any of the columns that the filter uses exists in either table
		if (m_topTable.getMasterRow().hasEntries() == false)
		{
			return (true);
		}
		else if (filter.validate(m_topTable.getMasterRow()) == true 
				|| filter.validate(m_topTableHistory.getMasterRow()) == true)
		{
			return (true);
		}
		else
		{
			return (false);
		}
	}
	
	/**
	 * adds the filter list viewer into our notification queue
	 * @param viewer viewer to add to the queue
	 */
	public void addFilterListViewer(CMTopRowFilterListViewer viewer)
	{
		m_filterListViewers.add(viewer);
	}
	
	/**
	 * removes the filter list viewer from our notification queue
	 * @param viewer viewer to remove from the queue
	 */
	public void removeFilterListViewer(CMTopRowFilterListViewer viewer)
	{
		m_filterListViewers.remove(viewer);
	}
	
	/** 
	 * fires notifications to all listening queue members about a filter add operation
	 * @param filter the filter that was added
	 */
	protected void fireFilterAdded(CMTopRowFilter filter)
	{
		for (int i = 0; i < m_filterListViewers.size(); i++)
		{
			CMTopRowFilterListViewer viewer = m_filterListViewers.get(i);
			viewer.filterAdded(filter);
		}
	}
	
	/**
	 * fires notifications to all listening queue members about a filter remove operation
	 * @param filter the filter that was removed
	 */
	protected void fireFilterRemoved(CMTopRowFilter filter)
	{
		for (int i = 0; i < m_filterListViewers.size(); i++)
		{
			CMTopRowFilterListViewer viewer = m_filterListViewers.get(i);
			viewer.filterRemoved(filter);
		}
	}
	
	/**
	 * fires notifications to all listening queue members about a filter change
	 * @param filter the filter that was changed
	 */
	protected void fireFilterChanged(CMTopRowFilter filter)
	{
		for (int i = 0; i < m_filterListViewers.size(); i++)
		{
			CMTopRowFilterListViewer viewer = m_filterListViewers.get(i);
			// Each viewer is told the filter's current applied state for both tables along with
			// the change.
			viewer.filterChanged(filter, isAppliedToMainTable(filter), isAppliedToHistoryTable(filter));
		}
	}
	
	/**
	 * fires notifications to all listening queue members about a schema change
	 */
	protected void fireSchemaChanged()
	{
		for (int i = 0; i < m_filterListViewers.size(); i++)
		{
			CMTopRowFilterListViewer viewer = m_filterListViewers.get(i);
			viewer.schemaChanged();
		}
	}
	
	/**
	 * Clears the history table
	 */
	protected void clearHistoryTable()
	{
		// A fresh rolling table is built with the current roll size, so a changed size takes
		// effect here. Its columns are rebuilt from its master row.
		m_topTableHistory = new RollingCMTopTable(getHistoryRoll());
		initializeColumns(m_viewerHistory, m_tableHistory, m_topTableHistory);
		m_viewerHistory.setInput(m_topTableHistory);
	}
	
	/**
	 * initializes the columns based on the master row
	 */
	protected void initializeColumns(TableViewer viewer, Table table, CMTopTable topTable)
	{
		TableColumn[] oldCols = table.getColumns();
		String[] newColNames = topTable.getMasterRow().getColumnNames();
		int i = 0;
		for (i = 0; i < newColNames.length; i++)
		{
			String units = topTable.getMasterRow().getUnits(newColNames[i]);
			String colTitle = newColNames[i];
			if (units != null)
			{
				// A column with units is titled like "name (units)", and the bare name is used
				// when the master row reports no units.
				colTitle += " (" + units + ")";
			}
			int colDataType = topTable.getMasterRow().getDataType(newColNames[i]);
			if (i < oldCols.length)
			{
				// reuse the existing column
				oldCols[i].setText(colTitle);
				ColumnSelectionListener listener = (ColumnSelectionListener) oldCols[i].getData();
				listener.dataType = colDataType;
				listener.columnName = newColNames[i];
			}
			else
			{
				TableColumn col = createTableColumn(table, colTitle, SWT.NONE, null);
				ColumnSelectionListener listener = new ColumnSelectionListener(viewer, colDataType, newColNames[i], col);
				col.addSelectionListener(listener);
				col.setData(listener);
				m_colSortListeners.add(listener);
			}
		}
		// After the loop i equals the new column count, so any old columns past it are disposed
		// together with their own listeners. With 5 old columns and 3 new names, this disposes
		// columns 4 and 3.
		for (int j = oldCols.length-1; j >= i; j--)
		{
			m_colSortListeners.remove(oldCols[j].getData());
			oldCols[j].dispose();
		}
	}
	
	/**
	 * updates the top data table
	 * @param newTopTable new top table
	 */
	protected void updateTopTable(CMTopTable newTopTable)
	{
		CMTopTable oldTable = m_topTable;
		m_topTable = newTopTable;
		
		// The schema comparison is made before a master row is borrowed from the old table, so it
		// compares the master rows exactly as they arrived.
		boolean schemaChanged = !oldTable.getMasterRow().equals(newTopTable.getMasterRow());
		// A new table that arrives without a master row takes over the previous one and the
		// columns are left as they are. The columns are rebuilt only when the new table brings its
		// own master row.
		if (m_topTable.hasMasterRow() == false)
		{
			m_topTable.setMasterRow(oldTable.getMasterRow());
		}
		else
		{
			initializeColumns(m_viewer, m_table, m_topTable);
		}
		// Applied filters are carried over to each replacement table, so filtering survives every
		// data update.
		m_topTable.setFilters(oldTable.getFilters());
		m_viewer.setInput(m_topTable);
		setFilterColumnNames(m_topTable.getMasterRow().getColumnNames());
		// The history only grows while history is enabled, and every update appends the full
		// current row set.
		if (historyEnabled()==true)
			addToHistoryTable(m_topTable);
		
		if (schemaChanged == true)
		{
			fireSchemaChanged();
		}
	}
	
	/**
	 * adds the given rows to history table
	 * @param toAdd rows to add to history table
	 */
	protected void addToHistoryTable(CMTopTable toAdd)
	{
		// make sure the column info has been updated
		m_topTableHistory.mergeMasterRow(toAdd.getMasterRow());
		initializeColumns(m_viewerHistory, m_tableHistory, m_topTableHistory);
		
		// add the new rows now
		m_topTableHistory.addAllRows(toAdd.getRows());
		m_viewerHistory.setInput(m_topTableHistory);
	}
	
	/**
	 * gives access to the main top table
	 * @return the main top table
	 */
	protected CMTopTable getTopTable()
	{
		return (m_topTable);
	}
	
	/**
	 * creates a table column in the given table
	 * @param table new column's parent table
	 * @param name name of the column
	 * @param style SWT style of the column
	 */
	private TableColumn createTableColumn(Table table, String name, int style, SelectionListener listener)
	{
		TableColumn tc = new TableColumn(table, style);
		tc.setText(name);
		// The column is packed so that its initial width fits the title.
		tc.pack();
		tc.setMoveable(true);
		if (listener != null)
		{
			tc.addSelectionListener(listener);
		}
		return (tc);
	}


	/**
	 * hook for helper classes to register listeners
	 */
	protected void registerListeners()
	{
		
	}

	/**
	 * Adds the listeners to the preference store, which outlives the panel, and removes them when
	 * the panel is disposed.
	 */
	protected void addPreferenceListeners(final IPropertyChangeListener... listeners)
	{
		for (IPropertyChangeListener listener : listeners)
			m_prefStore.addPropertyChangeListener(listener);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				for (IPropertyChangeListener listener : listeners)
					m_prefStore.removePropertyChangeListener(listener);
			}
		});
	}
	
	/**
	 * @return true if the history table is enabled
	 */
	protected abstract boolean historyEnabled();
	
	/**
	 * @return maximum size of the history table
	 */
	protected abstract int getHistoryRoll();
	
	/* ********************************************************** */
	/*                    Internal Data Classes                   */
	/* ********************************************************** */
	
	/**
	 * this class handles actions to perform when a column is selected for sorting
	 *
	 */
	class ColumnSelectionListener implements SelectionListener 
	{
		
		boolean ascending = true;
		
		int dataType;
		
		String columnName;
		
		TableColumn col;
		
		TableViewer viewer;

		/**
		 * Constructs the listener
		 * @param dataType
		 * @param columnName
		 */
		ColumnSelectionListener(TableViewer viewer, int dataType, String columnName, TableColumn col) 
		{
			this.dataType = dataType;
			this.columnName = columnName;
			this.col = col;
			this.viewer = viewer;
		}

		/**
		 * {@inheritDoc}
		 */
		public void widgetDefaultSelected(SelectionEvent e) 
		{
			widgetSelected(e);
		}

		/**
		 * {@inheritDoc}
		 */
		public void widgetSelected(SelectionEvent e) 
		{
			viewer.setSorter(new CMTopColumnSorter(columnName, ascending, dataType));
			// The direction is flipped after the sorter is built, so successive clicks alternate.
			// The first click sorts ascending and then shows SWT.DOWN, because the indicator reads
			// the already flipped flag.
			ascending = !ascending;
			m_viewer.refresh();
			viewer.getTable().setSortColumn(col);
			viewer.getTable().setSortDirection(ascending ? SWT.DOWN : SWT.UP);
			// TODO: reset the other columns
			// TODO: make it work on history table and this table?

		}
		
		
		
		
	}
	

}
