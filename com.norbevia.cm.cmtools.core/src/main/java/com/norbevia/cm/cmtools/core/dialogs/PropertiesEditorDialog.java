/*
 * A dialog that lets the user edit a set of string name/value pairs in a two-column SWT table. The
 * constructor turns the given Properties into a PropertyList of mutable Property rows, and
 * createContents builds the table, its viewer and the button row, then sets that list as the
 * viewer input. Setting the input registers the renderer as a listener on the list, so Add, Remove
 * and cell edits go through PropertyList and are pushed to the table as they happen. Load and
 * Reset build a new PropertyList and set it as input again. getProperties rebuilds a Properties
 * object from whatever list is current.
 */
package com.norbevia.cm.cmtools.core.dialogs;

import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Presents a dialog box for editing name/value java properties to the user.
 * Many operations are supported such as Add, Remove, Load, Reset
 */
public class PropertiesEditorDialog extends AbstractCMToolsDialog {
    
    /**
     * Used only by configureShell, which pairs it with a fixed height of 500.
     */
    private static final int SHELL_WIDTH = 500;
    
    /**
     * Simple class for dealing with SWT's event listeners that just have one
     * method to declare.
     */
    private abstract class SelectionAdaptor implements SelectionListener {
        /**
         * Default selection (for example, pressing Enter on the button) is sent to widgetSelected,
         * so each anonymous subclass implements only that one method.
         */
        public void widgetDefaultSelected(SelectionEvent e) {widgetSelected(e);}
        public abstract void widgetSelected(SelectionEvent e);
    }
    
    /**
     * Class for storing key/value pairs
     */
    private class Property { 
        /**
         * Key and value are changed in place by the cell modifier, so the table viewer keeps
         * tracking the same row object across edits.
         */
        Property(String key, String value)  {
            this.key = key;
            this.value = value;
        }

        public String toString() {
            return key + " -> " + value;
        }
        
        String key; 
        String value;
    }
    
    /**
     * PropertyListViewers are used with the property list to know when to
     * update their views.
     */
    private interface PropertyListViewer {
        void propertyAdded(Property added);
        void propertyRemoved(Property removed);
        void propertyChanged(Property changed);
    }
    
    /**
     * List class which contains a set of property objects and maintains a list of
     * viewers that will be notified on changes to the list or items in the list. 
     */
    private class PropertyList { 
    
        /**
         * Every key must be a String, as the cast requires. Row order follows the key set's
         * iteration order, which Properties does not define.
         */
        PropertyList(Properties baseOn) { 
            Iterator keys = baseOn.keySet().iterator(); 
            while(keys.hasNext()) { 
                String key = (String)keys.next(); 
                props.add(new Property(key, baseOn.getProperty(key))); 
            }; 
        }
        
        public String toString() {
            StringBuffer buf = new StringBuffer(); 
            for (int i = 0; i < props.size(); i++) { 
                buf.append(props.get(i).toString()).append("\n"); 
            }; 
            return buf.toString(); 
        }
        
        /**
         * Builds a new Properties object on each call, so changes the caller makes to the result
         * do not reach the list.
         */
        Properties getProperties() { 
            Properties result = new Properties(); 
            Iterator items = props.iterator(); 
            while (items.hasNext()) { 
                Property prop = (Property)items.next(); 
                result.setProperty(prop.key, prop.value); 
            }; 
            return result;
        }
        
        /**
         * Appends first and then tells each viewer, so the renderer adds the row to the table
         * after the list already holds it.
         */
        void addProperty(Property toAdd) { 
            props.add(toAdd); 
            Iterator allViewers = viewers.iterator(); 
            while (allViewers.hasNext()) { 
                ((PropertyListViewer)allViewers.next()).propertyAdded(toAdd); 
            }; 
        }
        
        /**
         * Property does not override equals, so this removes the very object passed in, by
         * identity.
         */
        void removeProperty(Property toRemove) { 
            props.remove(toRemove); 
            Iterator allViewers = viewers.iterator(); 
            while (allViewers.hasNext()) { 
                ((PropertyListViewer)allViewers.next()).propertyRemoved(toRemove); 
            }; 
        }
       
        /**
         * Changes nothing in the list; callers mutate the Property first and then call this so
         * viewers redraw it.
         */
        void propertyChanged(Property changed) { 
            Iterator allViewers = viewers.iterator(); 
            while (allViewers.hasNext()) { 
                ((PropertyListViewer)allViewers.next()).propertyChanged(changed); 
            }; 
        }
        
        /**
         * Returns false if any property other than ignore already has key val. Excluding ignore
         * lets a row keep its own name on rename, and null excludes nothing. For example, with
         * keys newProp1 and newProp2, the checks for those two return false and newProp3 returns
         * true.
         */
        boolean verifyKeyUniqueness(Property ignore, String val) { 
            Iterator allProps = props.iterator(); 
            while (allProps.hasNext()) { 
                Property cur = (Property)allProps.next(); 
                if (cur != ignore && cur.key.equals(val)) return false; 
            }; 
            return true;
        }
        
        void addViewer(PropertyListViewer viewer) { 
            viewers.add(viewer); 
        }
        
        void removeViewer(PropertyListViewer viewer) { 
            viewers.remove(viewer);
        }
        
        /**
         * Rows in the order the table shows them; viewers holds the listeners notified by the add,
         * remove and change methods.
         */
        ArrayList<Property> props = new ArrayList<Property>(); 
        ArrayList<PropertyListViewer> viewers = new ArrayList<PropertyListViewer>();
    }
    
    /**
     * Table renderer class for rendering the properties to the table.
     */
    private class PropertyTableRenderer extends LabelProvider implements IStructuredContentProvider, 
                                                                         ITableLabelProvider, 
                                                                         PropertyListViewer{ 
        /**
         * Reads the current m_propsList field rather than inputElement. Load and Reset assign the
         * field before calling setInput, so the two refer to the same list.
         */
        public Object[]getElements(Object inputElement) { 
            return m_propsList.props.toArray(); 
        }
        
        /**
         * Called by the TableViewer on setInput. It moves the listener from the old list to the
         * new one so a discarded list no longer drives the table. On the first setInput, oldInput
         * is null.
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { 
            if (oldInput != null) ((PropertyList)oldInput).removeViewer(this); 
            if (newInput != null) ((PropertyList)newInput).addViewer(this); 
        }
        
        public Image getColumnImage(Object element, int columnIndex) { return null; }
        /**
         * Any other column index, or a non-Property element, yields an empty string.
         */
        public String getColumnText(Object element, int columnIndex) { 
            if (element instanceof Property) { 
                Property prop = (Property)element; 
                switch(columnIndex) {
					case PropertiesEditorDialog.COL_NAME:
					    return prop.key;
					case COL_VALUE: 
					    return prop.value; 
				} 
            }; 
            return "";
        }
        
        public void propertyAdded(Property added) { 
            m_tableViewer.add(added); 
        }
        public void propertyRemoved(Property removed) { 
            m_tableViewer.remove(removed); 
        }
        public void propertyChanged(Property changed) { 
            // A null property array makes the viewer refresh all labels of that row.
            m_tableViewer.update(changed, null); 
        }
    }
    
    /**
     * Table cell modifier class for responding to user's editing of the table's
     * content.
     */
    private class PropertyCellModifier implements ICellModifier { 
        /**
         * Both columns are always editable.
         */
        public boolean canModify(Object element, String property) { return true; }
        /**
         * property is the column property name, which getColumnIndex maps back to an index. An
         * unknown name gives -1 and returns null.
         */
        public Object getValue(Object element, String property) { 
            Object result = null; 
            if (element instanceof Property) { 
                Property prop = (Property)element; 
                int col = getColumnIndex(property); 
                switch (col) {
					case COL_NAME:
					    result = prop.key; 
						break; 
					case COL_VALUE:
					    result = prop.value; 
						break; 
				}
            }; 
            return result;
        }
        
        /**
         * The viewer passes the row's TableItem, whose data is the Property. A duplicate name
         * shows an error and keeps the old key. propertyChanged still fires in both cases, so the
         * row redraws with whichever key it holds.
         */
        public void modify(Object element, String property, Object value) { 
            Property prop = (Property)((TableItem)element).getData(); 
            int col = getColumnIndex(property); 
            switch (col) { 
                case COL_NAME: 
                    if (m_propsList.verifyKeyUniqueness(prop, (String)value)) { 
                        prop.key = (String)value;
                    } else { 
                        MessageDialog.openError(getShell(), m_title, 
                                "The property name \"" + (String)value + "\" is already in use"); 
                    }; 
                    break; 
                case COL_VALUE: 
                    prop.value = (String)value; 
                    break; 
            }; 
            m_propsList.propertyChanged(prop);
        }
    }
    
    /**
     * These strings are both the header texts and the viewer's column property names, mapped back
     * by getColumnIndex. Their order must match COL_NAME and COL_VALUE.
     */
    private static final String[] COLUMN_NAMES = {"Name", "Value"};
    private static final int COL_NAME = 0;
    private static final int COL_VALUE = 1;
    
    private Table m_table;
    private TableViewer m_tableViewer;
    private String m_title;
    /**
     * Kept only so Reset can rebuild the list from the values the dialog started with.
     */
    private Properties m_propsOriginal;
    private PropertyList m_propsList;
    
    /**
     * Constuctor
     * @param parent The parent Shell
     * @param title The title for the dialog
     * @param initialVals The initial values for the properties to show.
     */
    public PropertiesEditorDialog(Shell parent, String title, Properties initialVals) { 
        super(parent, title);
        m_title = title;
        m_propsOriginal = initialVals;
        // Built here so the list exists before createContents sets it as viewer input.
        m_propsList = new PropertyList(initialVals);
    }
    
    protected Control createContents(Composite parent) {
       parent.setLayout(new FillLayout());
       Composite comp = new Composite(parent, SWT.NONE);
       comp.setLayout(new GridLayout(1, false));

       // The order matters: the viewer wraps m_table, so the table must exist first, and the
       // viewer must exist before setInput.
       createTable(comp);
       createTableViewer();
       createButtonEditorButtonBar(comp);
       // Triggers inputChanged, which registers the renderer on m_propsList, and then fills the
       // rows from getElements.
       m_tableViewer.setInput(m_propsList);     
       
       Control buttonBar = super.createButtonBar(comp);
       buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
       
       return comp;
    }
    
    protected void createTable(Composite comp) { 
        // SWT.SINGLE means the Remove button sees at most one selected row.
        m_table = new Table(comp, SWT.SINGLE | SWT.HIDE_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER); 
        GUIHelper.createTableColumn(m_table, SWT.NONE, COLUMN_NAMES[COL_NAME], 240); 
        GUIHelper.createTableColumn(m_table, SWT.NONE, COLUMN_NAMES[COL_VALUE], 240); 
        m_table.setLinesVisible(true);
        m_table.setHeaderVisible(true);
        m_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }
    
    protected void createTableViewer() { 
        m_tableViewer = new TableViewer(m_table); 
        // The cell modifier receives these header strings as its property argument.
        m_tableViewer.setColumnProperties(COLUMN_NAMES); 
        
        CellEditor[] editors = new CellEditor[COLUMN_NAMES.length]; 
        //col 1 
        editors[COL_NAME] = new TextCellEditor(m_table); 
        //col 2 
        editors[COL_VALUE] = new TextCellEditor(m_table); 

        m_tableViewer.setCellEditors(editors);
        m_tableViewer.setCellModifier(new PropertyCellModifier());
        PropertyTableRenderer renderer = new PropertyTableRenderer();
        m_tableViewer.setContentProvider(renderer); 
        m_tableViewer.setLabelProvider(renderer);
    }
    
    protected void createButtonEditorButtonBar(Composite comp) { 
        Composite buttonComp = new Composite(comp, SWT.NONE); 
        // Four columns put the four buttons on one row.
        buttonComp.setLayout(new GridLayout(4, false));
        
        /* ADD button-> generate new property with unique name and a default value. */ 
        GUIHelper.createButton(buttonComp, SWT.PUSH, "Add", new SelectionAdaptor() { 
            public void widgetSelected(SelectionEvent e) { 
                // New rows get a fresh newPropN key and the literal value "value".
                Property toAdd = new Property(generateUniqueKey(), "value"); 
                m_propsList.addProperty(toAdd); 
            } 
        });
        
        /* REMOVE button-> remove selected entry */ 
        GUIHelper.createButton(buttonComp, SWT.PUSH, "Remove", new SelectionAdaptor() { 
            public void widgetSelected(SelectionEvent e) { 
                // getFirstElement returns null when no row is selected, which the check below
                // skips.
                Property prop = (Property)((IStructuredSelection)m_tableViewer.getSelection()).getFirstElement(); 
                if (prop != null) { 
                    m_propsList.removeProperty(prop); 
                } 
            } 
        });
        
        /* LOAD button-> ask with file open dialog a file to load props from and add all to set */ 
        GUIHelper.createButton(buttonComp, SWT.PUSH, "Load...", new SelectionAdaptor() { 
            public void widgetSelected(SelectionEvent e) { 
                // The question is asked before the file is chosen. Cancelling the file dialog
                // afterwards leaves the list untouched.
                boolean override = MessageDialog.openQuestion(getShell(), "Override", "Override current values?"); 
                FileDialog fd = new FileDialog(getShell()); 
                java.lang.String path;
                path = fd.open(); 
                if (path != null) { 
                    File propsFile = new File(path); 
                    Properties loadedProps = new Properties(); 
                    
                    try { 
                        // Starts from the current rows, including unsaved edits, and the loaded
                        // file is merged into this copy.
                        Properties curProps = m_propsList.getProperties(); 
                        try (java.io.FileInputStream in = new java.io.FileInputStream(propsFile)) { 
                            loadedProps.load(in); 
                        } 
                        // With current a=1 and file a=2, b=3: without override the result is a=1,
                        // b=3; with override it is a=2, b=3.
                        if (!override) { 
                            Iterator keysIt = loadedProps.keySet().iterator();
                            while (keysIt.hasNext()) { 
                                java.lang.String curKey = (String)keysIt.next(); 
                                if (!curProps.containsKey(curKey)) { 
                                    curProps.setProperty(curKey, loadedProps.getProperty(curKey)); 
                                }; 
                            }; 
                        } else { 
                            curProps.putAll(loadedProps);
                        }; 
                        // Replaces the whole list; setInput then moves the renderer's listener to
                        // it and redraws every row.
                        m_propsList = new PropertyList(curProps); 
                        m_tableViewer.setInput(m_propsList);
                    } catch(FileNotFoundException e1) { 
                        MessageDialog.openError(getShell(), "Error", "File not found: " + propsFile.getAbsolutePath()); 
                    } catch(java.io.IOException e1) { 
                        MessageDialog.openError(getShell(), "Error", "Unable to read file: " + propsFile.getAbsolutePath()); 
                    }; 
                } 
            } 
            
        });
        
        /* RESET button -> revert to original properties */ 
        GUIHelper.createButton(buttonComp, SWT.PUSH, "Reset", new SelectionAdaptor() { 
            public void widgetSelected(SelectionEvent e) { 
                // Throws away all edits, adds and loads, and rebuilds the rows from the initial
                // Properties.
                m_propsList = new PropertyList(m_propsOriginal); 
                m_tableViewer.setInput(m_propsList); 
            } 
        });
        buttonComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    }
    
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setSize(SHELL_WIDTH, 500);
    }
    
    /**
     * Linear search that returns -1 for an unknown name, which matches no case in the callers'
     * switches.
     */
    protected int getColumnIndex(String col) { 
        int index = -1; 
        for (int i = 0; i < COLUMN_NAMES.length; i++) { 
            if (COLUMN_NAMES[i].equals(col)) { 
                index = i; 
                break; 
            }; 
        }; 
        return index;
    }
    
    /**
     * Tries newProp1, newProp2 and so on until verifyKeyUniqueness accepts one. The list is
     * finite, so the loop ends.
     */
    protected String generateUniqueKey() { 
        String prefix = "newProp"; 
        int suffix = 1; 
        while (!m_propsList.verifyKeyUniqueness(null, prefix + suffix)) { 
            suffix++; 
        }; 
        return prefix + suffix;
    }
    
    /**
     * Reflects the current list, including loads and edits, and still works after the dialog
     * closes because m_propsList is a field.
     */
    public Properties getProperties() { 
        return m_propsList.getProperties();
    }
}
