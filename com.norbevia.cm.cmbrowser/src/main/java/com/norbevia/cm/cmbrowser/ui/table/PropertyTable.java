/*
 * Shows CMProperty names and values in a sortable two-column table inside a composite, and relays
 * user actions to registered PropertyTableListener objects. These actions are selection, F5
 * refresh, and edit requests that come from a double-click or from the context menu. Sorting state
 * lives in the PropertyTableSorter installed on the viewer; header clicks change its column and
 * direction and then refresh the viewer. Editing is offered only when the configuration's dev mode
 * is on, or for double-clicks after setEditModeEnabled(true). The class also serves as an
 * ISelectionProvider by forwarding to the viewer.
 */
package com.norbevia.cm.cmbrowser.ui.table;

import com.norbevia.cm.cmbrowser.constants.PropertyTableConstants;
import com.norbevia.cm.cmtools.core.config.CMToolsConfiguration;
import com.norbevia.cm.cmtools.core.data.CMProperty;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/** @brief ui item to show a table of CM properties
 * 
 * clients of this class can subscribe to selection change events
 *
 */
public class PropertyTable extends Composite implements ISelectionProvider 
{	
	private Action actionCopyTableCellContent;
	private Action actionEditTableCell;
	private IDoubleClickListener editOnDoubleClickListener;
	private TableViewer tableViewer;
	/**
	 * Initialised in a field initializer, which runs after the super constructor, so getDisplay()
	 * already returns the parent's display.
	 */
	private Clipboard clipboard = new Clipboard(getDisplay());
	private ArrayList<PropertyTableListener> listeners = new ArrayList<PropertyTableListener>();

	
	public PropertyTable(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		
		// The actions and the double-click listener must exist before configurePropertiesTable
		// adds them to the viewer and menu; swapping the two calls would pass null listeners and
		// actions.
		createTableContextActions();
		configurePropertiesTable();		
	}
	
	private void configurePropertiesTable() 
	{	
	    tableViewer = new TableViewer(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);      
	    tableViewer.getTable().setLinesVisible(true);
	    tableViewer.getTable().setHeaderVisible(true);
	    // Starts sorted by property name, ascending; the header listener below changes this same
	    // sorter object rather than replacing it.
	    tableViewer.setSorter(new PropertyTableSorter(PropertyTableConstants.COL_INDEX_PROPNAME, true));	
	    tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event) 
			{
				// Only a non-empty selection is reported; a selection that becomes empty sends
				// nothing here, and listeners hear propertyUnselected only from setInput.
				IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
				if(!selection.isEmpty())
				{
					CMProperty selectedProp = (CMProperty)selection.getFirstElement();
					firePropertySelected(selectedProp);
				}  				
			}
		});
	    	    
	    tableViewer.getTable().addKeyListener(new KeyListener()
	    {
			@Override
			public void keyReleased(KeyEvent e){}
			
			@Override
			public void keyPressed(KeyEvent e) 
			{
				// F5 only asks listeners to refresh; the table itself reloads nothing.
				if(e.keyCode == SWT.F5)
				{
					fireRefreshRequested();
				}
			}
		});
	    	
	    final TableColumn colName = GUIHelper.createTableColumn(tableViewer.getTable(), 0, "Property", 100);
	    final TableColumn colValue = GUIHelper.createTableColumn(tableViewer.getTable(), 0, "Value", 200);
	         
	    //Update Sorting onColumnSelect
	    SelectionListener sortListener = new SelectionListener()
	    {
	        @Override
	        public void widgetDefaultSelected(SelectionEvent e) 
	        {
	            widgetSelected(e);
	        }

	        @Override
	        public void widgetSelected(SelectionEvent e) 
	        {
	            // Clicking the column already sorted on flips the direction; clicking the other
	            // one switches column and keeps the current direction. From name ascending, one
	            // click on Value sorts values ascending, and a second click on Value sorts them
	            // descending.
	            PropertyTableSorter sorter = (PropertyTableSorter)tableViewer.getSorter();
	            
	            if(e.getSource() == colName)
	            {
	                //Toggle ascending if col was already selected (otherwise default)
	                if(sorter.col == PropertyTableConstants.COL_INDEX_PROPNAME)
	                {
	                    sorter.ascending = !sorter.ascending;
	                }
	                else
	                {
	                    sorter.col = PropertyTableConstants.COL_INDEX_PROPNAME;
	                }
	            }
	            else if(e.getSource() == colValue)
	            {
	                //Toggle ascending if col was already selected (otherwise default)
	                if(sorter.col == PropertyTableConstants.COL_INDEX_PROPVALUE)
	                {
	                    sorter.ascending = !sorter.ascending;
	                }
	                else
	                {
	                    sorter.col = PropertyTableConstants.COL_INDEX_PROPVALUE;
	                }
	            }
	       
	            // Sets the header arrow to match the sorter, then refresh re-sorts the rows
	            // through the sorter's compare.
	            tableViewer.getTable().setSortColumn((TableColumn)e.getSource());
	            tableViewer.getTable().setSortDirection(sorter.ascending ? 
					SWT.UP : 
					SWT.DOWN);
				
				tableViewer.refresh();    
			}
	    };
	    colName.addSelectionListener(sortListener);
		colValue.addSelectionListener(sortListener);
	    
	    tableViewer.setContentProvider(new PropertyTableContentProvider());
	    tableViewer.setLabelProvider(new PropertyTableLabelProvider());
	    
	    // Double-click editing is wired here only in dev mode; setEditModeEnabled can add or
	    // remove the same listener later.
	    if(CMToolsConfiguration.getConfig().isDevModeEnabled())
	    {
		    tableViewer.addDoubleClickListener(editOnDoubleClickListener);
	    }
		    
		setupTableContextMenu();
	}

	/**
	 * Returns the first selected element, or null when nothing is selected; the table has no
	 * SWT.MULTI style, so at most one row is selected.
	 */
	public CMProperty getSelectedProperty()
	{
		CMProperty property = null;
		IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
		if(!selection.isEmpty())
		{
			property = (CMProperty)selection.getFirstElement();
		}
		return property;
	}

	private void createTableContextActions() 
	{
		actionCopyTableCellContent = new Action("Copy") 
		{
			public void run() 
			{
				handleCopy();
			}
		};
		
	    actionEditTableCell = new Action("Edit...") 
	    {
	    	public void run() 
	    	{
				CMProperty selection = getSelectedProperty();
				if(selection != null)
				{
					fireEditProperty(selection);
				}
			}
		};
		
		
		//Edit on DoubleClick
		editOnDoubleClickListener = new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
		        CMProperty selected = getSelectedProperty();
		        if(selected != null)
				{
					fireEditProperty(selected);
				}
			}
		};
	}
	

	public void setInput(List<CMProperty> props)
	{
		tableViewer.setInput(props);

		// Listeners are told nothing is selected after every new input, whatever the viewer's
		// selection was.
		fireNoPropertySelected();
	
	}
	
	/**
	 * update redraws the labels of that one row, and refresh then re-reads the input and re-sorts,
	 * so a row sorted by value moves to its new place.
	 */
	public void refreshPropertyValue(CMProperty property)
	{
		//Update Table to reflect new value
		tableViewer.update(property, null);
		tableViewer.refresh();
	}

	
	/**
	 * Copies the selected property's value, not its name; with no selection the clipboard is left
	 * unchanged.
	 */
	private void handleCopy() 
	{
		CMProperty selection = getSelectedProperty();
		if(selection != null)
		{
			postToClipboard(selection.getValue());
		}
	}

	
	/**
	 * Puts the text on the clipboard as plain text, replacing what it held before.
	 */
	protected void postToClipboard(String text) 
	{
		TextTransfer transfer = TextTransfer.getInstance();
		clipboard.setContents(new Object[] {text}, new Transfer[] {transfer});
	}	
	
	/** @brief sets up the right click menu to copy table cell content
	 */
	private void setupTableContextMenu()
	{	
		MenuManager menuManager = new MenuManager("#PopupMenu");
		// The menu is emptied before every showing and rebuilt by the listener, so the dev-mode
		// check for Edit... runs again each time the menu opens.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() 
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				manager.add(actionCopyTableCellContent);
				if(CMToolsConfiguration.getConfig().isDevModeEnabled())
				{
					manager.add(actionEditTableCell);
				}
			}
		});
		Table table = tableViewer.getTable();
		Menu menu = menuManager.createContextMenu(table);
		table.setMenu(menu);
		
	}

	/**
	 * Adds or removes the shared double-click listener at runtime, apart from the dev-mode check
	 * made at construction; the context menu's Edit... entry still follows dev mode alone.
	 */
	public void setEditModeEnabled(boolean enable) 
	{
		if(enable)
		{
			tableViewer.addDoubleClickListener(editOnDoubleClickListener);
		}
		else
		{
			tableViewer.removeDoubleClickListener(editOnDoubleClickListener);
		}
	}
	
	public void addPropertyTableListener(PropertyTableListener listener)
	{
	    listeners.add(listener);
	}
	
	private void firePropertySelected(CMProperty property)
	{
	    for(PropertyTableListener listener: listeners)
	    {
	    	listener.propertySelected(property);
	    }
	}

	private void fireNoPropertySelected()
	{
	    for(PropertyTableListener listener: listeners)
	    {
	    	listener.propertyUnselected();
	    }
	}

	private void fireEditProperty(CMProperty property) 
	{
		for(PropertyTableListener listener: listeners)
		{
			listener.editProperty(property);
		}		
	}

	private void fireRefreshRequested()
	{
		for(PropertyTableListener listener: listeners)
		{
			listener.refreshRequested();
		}				
	}

	/**
	 * The ISelectionProvider methods forward to the viewer, so outside listeners get the viewer's
	 * own events, including empty selections that this class does not report.
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) 
	{
		tableViewer.addSelectionChangedListener(listener);
	}

	@Override
	public ISelection getSelection() 
	{
		return tableViewer.getSelection();
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) 
	{
		tableViewer.removeSelectionChangedListener(listener);		
	}

	@Override
	public void setSelection(ISelection selection) 
	{
		tableViewer.setSelection(selection);		
	}

}
