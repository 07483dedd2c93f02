/*
 * Edit tab for a measure's four filter kinds, User, Component, Request and Command. A table lists
 * each kind with a check toggle, and an AddRemoveList shows the values of the kind selected in the
 * table. State lives in the filters map of Filter objects keyed by kind name, and that map is the
 * table's input. setInput loads a measure into the map, the table's selection listener moves
 * values between the selected Filter and the list, and commitToMeasure writes the enabled kinds
 * back. Values edited in the list are stored into the selected Filter only when the table
 * selection changes or commitToMeasure runs, so both begin by assigning list.getItems() to
 * selectedFilter.
 */
package com.norbevia.cm.cmdiagnostics.ui.measures.tabs;

import com.norbevia.cm.cmdiagnostics.dialogs.CMDiagnosticsUserLookupDialog;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.ui.common.AddRemoveList;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureEditor;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class FilterTab extends AbstractMeasureTab
{  

    // this private class is the data source for the filter topics table
    private class FilterTopicContentProvider implements IStructuredContentProvider
    {
        /**
         * Returns the map's values in HashMap iteration order, so the row order is not tied to the
         * order of FILTERS. Any input that is not a map yields null.
         */
        public Object[] getElements(Object inputElement)
        {
            if (inputElement instanceof HashMap<?,?>)
                return ((HashMap<?,?>) inputElement).values().toArray();
            return null;
        }
        public void dispose() {}
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
    }
    
    private class FilterTopicLableProvider extends LabelProvider implements ITableLabelProvider 
    {
        private Image checkedImage, uncheckedImage;
        
        private FilterTopicLableProvider() 
        {
            ImageRegistry imageRegistry =  CMToolsCorePlugin.getDefault().getImageRegistry();
            checkedImage = imageRegistry.get("CHECKED");
            uncheckedImage = imageRegistry.get("UNCHECKED");
        }
        /**
         * Only the check column gets an image, chosen by the filter's enabled flag.
         */
        public Image getColumnImage(Object element, int columnIndex) 
        {
            if (columnIndex != COLUMN_CHECK)
                return null;
            Filter filter = (Filter)element; 
            return filter.enabled?checkedImage:uncheckedImage;    
        }

        public String getColumnText(Object element, int columnIndex) 
        {
            Filter filter = (Filter)element;
            return columnIndex == COLUMN_NAME?filter.name:""; 
        }
    }

    private class FilterTopicCellEditor implements ICellModifier 
    {

        /**
         * Only the check column is editable, so the name column's text editor is never activated.
         */
        public boolean canModify(Object element, String property)
        {
            
            if (property.equals("checkColumn"))
                return true;
            return false;
        }

        public Object getValue(Object element, String property)
        {
            Filter filter = (Filter)element;
            if (property.equals("checkColumn"))
                return filter.enabled;
            if (property.equals("nameColumn"))
                return filter.name;            
            return null;
        }

        /**
         * Does nothing when the tab is read-only. JFace passes the TableItem here, so the Filter
         * is taken from its data. The flag is flipped rather than set from value, and the refresh
         * redraws that row's check image.
         */
        public void modify(Object element, String property, Object value)
        {
            if ( !editable )
                return;
            
            if ( element instanceof TableItem )
            {
                if (property.equals("checkColumn"))
                {
                    Filter filter = (Filter)((TableItem)element).getData();
                    filter.enabled = !filter.enabled;
                    filterTopics.refresh(filter);
                }
            }                                
        }
        
    }
    
    class Filter 
    {
        String name;
        ArrayList<String> filterValues;
        boolean enabled;
        Filter(String name)
        {
            this.name = name;
            filterValues = new ArrayList<String>();
        }
    }

    /**
     * The index order here is how setInput and commitToMeasure pair each kind with the measure's
     * user, component, request and command lists.
     */
    public final static String[] FILTERS = {"User","Component","Request","Command"};
    
    public static final int COLUMN_CHECK = 0;
    public static final int COLUMN_NAME = 1;

    private TableViewer filterTopics;
    private HashMap<String,Filter> filters = new HashMap<String, Filter>();
    /**
     * The Filter whose values the list is showing, or null when no table row is selected.
     */
    private Filter selectedFilter;
    private AddRemoveList list;
    /**
     * Gates both the check toggles and editing in the value list.
     */
    private boolean editable;

    /**
     * The filter map is filled before createContents, and initialize runs after it because it uses
     * the table viewer that createContents builds.
     */
    public FilterTab(MeasureEditor parentPage, Composite parent)
    {
        super(parentPage, parent);
        for (String name: FILTERS)
            filters.put(name, new Filter(name));
        createContents();
        initialize();
    }

    /**
     * Always passes, because filters are optional and their values are not checked.
     */
    public boolean validate()
    {
        return true;
    }
    
    /**
     * Every kind is reset to disabled with no values first, so a kind absent from the new measure
     * keeps nothing from the previous one. A kind is enabled only when the measure's list for it
     * is non-empty.
     */
    public void setInput(Measure measure, boolean editable)
    {
        for (Filter filter : filters.values() )
        {
            filter.enabled = false;
            filter.filterValues.clear();
        }
        if ( measure != null )
        {
            List<String> userFilters = measure.getUserFilters();
            List<String> componentFilters = measure.getComponentFilters();
            List<String> requestFilters = measure.getRequestFilters();
            List<String> commandFilters = measure.getCommandFilters();
    		if (!userFilters.isEmpty())
    		{
    		    Filter filter = filters.get(FilterTab.FILTERS[0]);
    		    filter.enabled = true;
    		    filter.filterValues.clear();
    		    filter.filterValues.addAll(userFilters);
    		}
    		if (!componentFilters.isEmpty())
    		{
    		    Filter filter = filters.get(FilterTab.FILTERS[1]);
    		    filter.enabled = true;
    		    filter.filterValues.clear();
    		    filter.filterValues.addAll(componentFilters);
    		}
    		if (!requestFilters.isEmpty())
    		{
    		    Filter filter = filters.get(FilterTab.FILTERS[2]);
    		    filter.enabled = true;
    		    filter.filterValues.clear();
    		    filter.filterValues.addAll(requestFilters);
    		}
            if (!commandFilters.isEmpty())
            {
                Filter filter = filters.get(FilterTab.FILTERS[3]);
                filter.enabled = true;
                filter.filterValues.clear();
                filter.filterValues.addAll(commandFilters);
            }
        }
        
        setEditable(editable);
        filterTopics.refresh();
        // Clearing the selection empties the value list; the selected filter is forgotten first so
        // the listener does not copy the old list into the newly loaded values.
        selectedFilter = null;
        filterTopics.setSelection(null,true);
    }
    
    private void setEditable(boolean editable)
    {
        this.editable = editable;
        list.setEditable(editable);
    }
        
    public void commitToMeasure(Measure measure)
    {
        // Stores any list edits made since the last selection change, which would otherwise be
        // lost.
        if (selectedFilter != null)
            selectedFilter.filterValues = list.getItems();
        
        // The measure's filters are cleared first, so a filter disabled or a value removed here
        // ends up absent. Disabled filters keep their values in this tab but are not written to
        // the measure.
        measure.clearFilters();
        Filter filter = filters.get(FilterTab.FILTERS[0]);
        if (filter.enabled)
            measure.addUserFilters(filter.filterValues);
        
        filter = filters.get(FilterTab.FILTERS[1]);
        if (filter.enabled)
            measure.addComponentFilters(filter.filterValues);
        
        filter = filters.get(FilterTab.FILTERS[2]);
        if (filter.enabled)
            measure.addRequestFilters(filter.filterValues);

        filter = filters.get(FilterTab.FILTERS[3]);
        if (filter.enabled)
            measure.addCommandFilters(filter.filterValues);
    }
    
    //Initialise the contents of the page
    private void initialize()
    {
        filterTopics.setInput(filters);
    }

    private void createContents()
    {
        // Two columns: the filter table goes in the first and the value list, created later in
        // this method, in the second.
        setLayout(new GridLayout(2, false));
        Table table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
        filterTopics = new TableViewer(table);
        filterTopics.setLabelProvider(new FilterTopicLableProvider());
        filterTopics.setContentProvider(new FilterTopicContentProvider());
        filterTopics.setColumnProperties(new String[] {"checkColumn","nameColumn"});
                  
        TableColumn checkColumn = new TableColumn(filterTopics.getTable(), SWT.NONE);
        checkColumn.setText("");
        checkColumn.setWidth(22);

        TableColumn nameColumn = new TableColumn(filterTopics.getTable(), SWT.NONE);
        nameColumn.setText("Filter By");
        nameColumn.setWidth(100);
                      
        CellEditor[] editors = new CellEditor[FILTERS.length];
        editors[COLUMN_CHECK] = new CheckboxCellEditor(filterTopics.getTable());
        editors[COLUMN_NAME] = new TextCellEditor(filterTopics.getTable());
        filterTopics.setCellEditors(editors);                
        filterTopics.setCellModifier(new FilterTopicCellEditor());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        filterTopics.getTable().setLayoutData(gd);
        
        filterTopics.addSelectionChangedListener(new ISelectionChangedListener() {   
    
            public void selectionChanged(SelectionChangedEvent event)
            {
                // Saves the values of the previously selected filter before the list is cleared or
                // refilled.
                if (selectedFilter != null)
                    selectedFilter.filterValues = list.getItems();
                
                if (event.getSelection().isEmpty())
                {
                    selectedFilter = null;
                    list.setEditable(false);
                    list.clear();
                }
                
                else
                {
                    StructuredSelection selection = (StructuredSelection)event.getSelection();
                    Filter filter = (Filter)selection.getFirstElement();                    
                    selectedFilter = filter;
                    // The list is editable only when the tab is editable and the selected kind is
                    // enabled. Ticking a kind later does not change this until the row is selected
                    // again.
                    list.setEditable(editable && filter.enabled);
                    list.setItems(filter.filterValues);
                    if (filter.name.equals(FilterTab.FILTERS[0]))
                        list.enableSearch(new AddRemoveList.SearchBehaviour()
                        {    
                            public String search()
                            {
                                // the dialog yields null when cancelled
                                String user = showAddUserDialog();
                                // Normalises the returned id, so " ABC " becomes "abc".
                                return user == null ? null : user.trim().toLowerCase();
                            }                    
                        });
                    else
                        list.disableSearch();
                }
            }            
        });
        
        // Adding or removing a value only asks the editor to re-check validity; this tab's own
        // validate always returns true.
        list = new AddRemoveList(this, true, new AddRemoveList.Listener(){

            public void itemAdded(String item)
            {
                reevaluateValidity();
            }

            public void itemRemoved(String item)
            {
                reevaluateValidity();
            }
        });
        
        GridData gd_stringList = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        list.setLayoutData(gd_stringList);
        list.setEditable(false);
    }

    /**
     * Returns the dialog's getCAMID value when the user confirms, and null for any other result.
     */
    private String showAddUserDialog()
    {
        CMDiagnosticsUserLookupDialog dialog = new CMDiagnosticsUserLookupDialog(getShell(), "Add User...");
        if (dialog.open() == Window.OK)
            return dialog.getCAMID();
        return null;
    }

  }
