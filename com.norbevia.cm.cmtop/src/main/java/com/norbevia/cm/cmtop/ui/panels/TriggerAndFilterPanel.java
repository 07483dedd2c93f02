/*
 * Builds a panel split vertically, with a table of triggers from the shared trigger manager on top
 * and a table of the filters in the current filter list below it, each with new, edit and delete
 * buttons. Both tables are JFace TableViewers. Content providers supply the rows, label providers
 * draw checkbox icons or fall back to "enabled"/"disabled" text, and cell modifiers toggle the
 * checkbox columns in place. The trigger label provider and the filter content provider also
 * implement listener interfaces, so they can add, update or remove single rows when told of
 * changes. Images must be loaded before the widgets are built. The filter table stays empty until
 * setFilterList supplies a list.
 */
package com.norbevia.cm.cmtop.ui.panels;

import com.norbevia.cm.cmtools.core.dialogs.RadioButtonChoiceDialog;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.filters.CMTopRowFilter;
import com.norbevia.cm.cmtop.core.data.filters.RuleBasedRowFilter;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopRowFilterTrigger;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopTrigger;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerListViewer;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerManager;
import com.norbevia.cm.cmtop.core.data.triggers.CountTrigger;
import com.norbevia.cm.cmtop.ui.dialogs.CMTopRuleBasedFilterDialog;
import com.norbevia.cm.cmtop.ui.dialogs.CountTriggerDialog;
import com.norbevia.cm.cmtop.ui.dialogs.RowFilterTriggerDialog;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterList;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterListProvider;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterListViewer;

import java.io.IOException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.osgi.framework.Bundle;

/**
 * Top level composite, containing the two tables for editing triggers and filters.
 */
public class TriggerAndFilterPanel extends Composite
{    
    /**
     * Sends default-selection events to widgetSelected, so each anonymous button handler below has
     * to implement only one method.
     */
    private abstract class SelectionAdaptor implements SelectionListener
    {
        public void widgetDefaultSelected(SelectionEvent e)
        {
            widgetSelected(e);
        }
    
        public abstract void widgetSelected(SelectionEvent e);
    }

    /**
     * Ignores the viewer input and always reads the trigger list from m_triggerManager. Setting
     * the manager as input in constructGUI only triggers the first fetch.
     */
    private class TriggerTableContentProvider implements IStructuredContentProvider
    {        
        public Object[] getElements(Object inputElement)
        {
            // toArray hands the viewer an array built from the current trigger list, so later list
            // changes reach the table through the listener callbacks or a refresh.
            return m_triggerManager.getTriggers().toArray();
        }
    
        public void dispose()
        {
        }
    
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }
    }
    
    /**
     * Serves two roles: it draws the trigger rows, and it listens to the trigger manager.
     * constructGUI registers it with the manager, and dispose unregisters it. The viewer disposes
     * its label provider when the table is disposed.
     */
    private class TriggerLableProvider extends LabelProvider implements ITableLabelProvider, CMTopTriggerListViewer
    {
        public Image getColumnImage(Object element, int columnIndex)
        {
            // Only the enabled column gets an icon. If either checkbox image failed to load, no
            // icon is drawn and getColumnText writes the state as text instead.
            if (columnIndex == TRIGGERTABLE_COL_ENABLED)
            {
                if (m_imageChecked == null || m_imageUnchecked == null)
                    return null;
                if (element instanceof CMTopTrigger)
                {
                    CMTopTrigger trig = (CMTopTrigger) element;
                    if (trig.isEnabled())
                        return m_imageChecked;
                    return m_imageUnchecked;
                }
            }
            return null;
        }
    
        public String getColumnText(Object element, int columnIndex)
        {
            // problem is true when either checkbox image is missing. For example, if checked.gif
            // loaded but unchecked.gif did not, an enabled trigger shows "enabled" as text rather
            // than an icon.
            boolean problem = (m_imageChecked == null || m_imageUnchecked == null);
            if (element instanceof CMTopTrigger)
            {
                CMTopTrigger trig = (CMTopTrigger) element;            
                switch (columnIndex)
                {
                    case TRIGGERTABLE_COL_ENABLED:
                        // When the icons are present this returns null, so the enabled cell shows
                        // only the icon, with no text beside it.
                        return problem ? (trig.isEnabled() ? "enabled" : "disabled") : null;
                    case TRIGGERTABLE_COL_NAME:
                        return trig.getName();
                    case TRIGGERTABLE_COL_TOPIC:
                        return trig.getTopic();
                }
            }
            return null;
        }
    
        /**
         * Adds just the new row instead of refreshing the whole table.
         */
        public void triggerAdded(CMTopTrigger added)
        {
            m_viewerTriggerTable.add(added);        
        }
    
        public void triggerChanged(CMTopTrigger changed)
        {
            // A null property array tells the viewer to recompute every label of this element, so
            // enabled, name and topic are all redrawn.
            m_viewerTriggerTable.update(changed, null);
        }
    
        public void triggerRemoved(CMTopTrigger removed)
        {
            m_viewerTriggerTable.remove(removed);
        }

        public void dispose()
        {
            m_triggerManager.removeTriggerListViewer(this);
            super.dispose();
        }
    }
    
    /**
     * Only the enabled column is editable. constructGUI also installs text editors for the name
     * and topic columns, but canModify rejects those properties, so those editors never open.
     */
    private class TriggerCellEditor implements ICellModifier
    {
        public boolean canModify(Object element, String property)
        {
            if (property.equals(TRIGGERTABLE_COLPROPS[TRIGGERTABLE_COL_ENABLED]))
                return true;
            return false;
        }
    
        /**
         * Returns the current value that the cell editor opens with; for the enabled column this
         * is an autoboxed Boolean, which is the type CheckboxCellEditor works with.
         */
        public Object getValue(Object element, String property)
        {
            if (element instanceof CMTopTrigger)
            {
                CMTopTrigger trig = (CMTopTrigger) element;
                if (property.equals(TRIGGERTABLE_COLPROPS[TRIGGERTABLE_COL_ENABLED]))
                    return trig.isEnabled();
                if (property.equals(TRIGGERTABLE_COLPROPS[TRIGGERTABLE_COL_NAME]))
                    return trig.getName();
                if (property.equals(TRIGGERTABLE_COLPROPS[TRIGGERTABLE_COL_TOPIC]))
                    return trig.getTopic();
            }
            return null;
        }
    
        public void modify(Object element, String property, Object value)
        {
            // JFace passes the TableItem here, not the model element, so the trigger is read from
            // the item's data.
            if (element instanceof TableItem)
            {
                CMTopTrigger trig = (CMTopTrigger) ((TableItem) element).getData();
                if (property.equals(TRIGGERTABLE_COLPROPS[TRIGGERTABLE_COL_ENABLED]))
                    trig.setEnabled((Boolean) value);
                // Reports the change to the manager. The row is not redrawn in this method.
                m_triggerManager.triggerChanged(trig);
            }
        }
    }

    /**
     * Supplies filter rows from m_currentFilterList, not from the input argument, and keeps itself
     * registered as a listener on whichever list is the viewer input.
     */
    private class FilterTableContentProvider implements IStructuredContentProvider, CMTopRowFilterListViewer
    {
        public Object[] getElements(Object inputElement)
        {
            // A null list, the state between construction and the first setFilterList call, yields
            // an empty table.
            if (m_currentFilterList != null)
                return m_currentFilterList.getFilters().toArray();
            return new Object[0];
        }

        public void dispose()
        {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
            // setInput calls this with the old and new lists. Detaching from the old list and
            // attaching to the new one means only the list on display can push row changes into
            // the table. For example, switching from list A to list B stops A's filterAdded events
            // from adding rows here.
            if (oldInput != null)
                ((CMTopRowFilterList) oldInput).removeFilterListViewer(this);
            if (newInput != null)
                ((CMTopRowFilterList) newInput).addFilterListViewer(this);
        }

        public void filterAdded(CMTopRowFilter added)
        {
            m_viewerFilterTable.add(added);            
        }

        /**
         * The applied flags are not needed here, because the label provider reads both applied
         * states back from the list when the row is redrawn.
         */
        public void filterChanged(CMTopRowFilter changed, boolean appliedToMainTable, boolean appliedToHistoryTable)
        {
            m_viewerFilterTable.update(changed, null);
        }

        public void filterRemoved(CMTopRowFilter removed)
        {
            m_viewerFilterTable.remove(removed);
        }
        
        /**
         * A schema change can affect every filter, so the whole table is refreshed and each error
         * icon is computed again.
         */
        public void schemaChanged()
        {
            m_viewerFilterTable.refresh();
        }
    }

    /**
     * Draws the filter rows: an error icon column, Main and History checkbox columns, and the
     * filter name.
     */
    private class FilterLableProvider extends LabelProvider implements ITableLabelProvider
    {
        public Image getColumnImage(Object element, int columnIndex)
        {
            // The icon columns depend on both checkbox images loading. If either is missing, no
            // column gets an icon, not even the error column, and the applied states are shown as
            // text.
            if (m_imageChecked != null && m_imageUnchecked != null)
            {
                // This cast has no instanceof guard, so it assumes every row element is a
                // CMTopRowFilter, as FilterTableContentProvider supplies.
                CMTopRowFilter filter = (CMTopRowFilter) element;
                switch (columnIndex)
                {
                // Shows the error icon only for filters that fail validation. Valid filters fall
                // through to break and get no icon.
                case FILTERTABLE_COL_ERROR:
                    if (!m_currentFilterList.validate(filter))                
                        return m_imageError;
                    break;
                case FILTERTABLE_COL_MAIN:
                    if (m_currentFilterList.isAppliedToMainTable(filter))
                        return m_imageChecked;
                    return m_imageUnchecked;
                case FILTERTABLE_COL_HISTORY:
                    if (m_currentFilterList.isAppliedToHistoryTable(filter))
                        return m_imageChecked;
                    return m_imageUnchecked;
                }
            }
            return null;
        }

        public String getColumnText(Object element, int columnIndex)
        {
            // Same fallback as the trigger table: a missing checkbox image turns the Main and
            // History cells into "enabled"/"disabled" text.
            boolean problem = (m_imageChecked == null || m_imageUnchecked == null);
            if (element instanceof CMTopRowFilter)
            {
                CMTopRowFilter filter = (CMTopRowFilter) element;
                switch (columnIndex)
                {
                case FILTERTABLE_COL_MAIN:
                    return problem ? (m_currentFilterList.isAppliedToMainTable(filter) ? "enabled" : "disabled") : null;
                case FILTERTABLE_COL_HISTORY:
                    return problem ? (m_currentFilterList.isAppliedToHistoryTable(filter) ? "enabled" : "disabled") : null;            	
                // The error column has no text case, so it stays blank in both the icon mode and
                // the text mode.
                case FILTERTABLE_COL_NAME:
                    return filter.getName();
                }
            }
            return null;
        }
    }

    /**
     * Lets the user toggle only the Main and History checkboxes. The Error and Name columns have
     * text editors installed, but they are never opened.
     */
    private class FilterCellEditor implements ICellModifier
    {
        public boolean canModify(Object element, String property)
        {
            if (property.equals(FILTERTABLE_COLPROPS[FILTERTABLE_COL_HISTORY]) || property.equals(FILTERTABLE_COLPROPS[FILTERTABLE_COL_MAIN]))
                return true;
            return false;
        }

        public Object getValue(Object element, String property)
        {
            if (element instanceof CMTopRowFilter)
            {
                CMTopRowFilter filter = (CMTopRowFilter) element;
                if (property.equals(FILTERTABLE_COLPROPS[FILTERTABLE_COL_MAIN]))
                    return m_currentFilterList.isAppliedToMainTable(filter);
                if (property.equals(FILTERTABLE_COLPROPS[FILTERTABLE_COL_HISTORY]))
                    return m_currentFilterList.isAppliedToHistoryTable(filter);
                if (property.equals(FILTERTABLE_COLPROPS[FILTERTABLE_COL_NAME]))
                    return filter.getName();
            }
            return null;
        }

        /**
         * Maps the edited column to the matching setter on the current list, then reports the
         * filter as changed so the list can notify its viewers.
         */
        public void modify(Object element, String property, Object value)
        {
            if (element instanceof TableItem)
            {
                CMTopRowFilter filter = (CMTopRowFilter) ((TableItem) element).getData();
                // The value is unboxed before the property check. This relies on canModify
                // admitting only the two checkbox columns, whose editors supply Boolean values.
                boolean applied = ((Boolean) value).booleanValue();
                if (property.equals(FILTERTABLE_COLPROPS[FILTERTABLE_COL_MAIN]))
                    m_currentFilterList.setFilterAppliedToMainTable(filter, applied);
                else if (property.equals(FILTERTABLE_COLPROPS[FILTERTABLE_COL_HISTORY]))
                    m_currentFilterList.setFilterAppliedToHistoryTable(filter, applied);
                // filterChanged runs after the applied flag is stored, so anything it notifies
                // already sees the new Main or History state.
                m_currentFilterList.filterChanged(filter);
            }
        }
    }

    /**
     * These indexes do two jobs: they are column positions and they are positions in
     * TRIGGERTABLE_COLPROPS. JFace passes the property strings to the cell modifier, so the
     * indexes, the array order and the column order created in constructGUI must stay in step.
     */
    private static final int TRIGGERTABLE_COL_ENABLED = 0;
    private static final int TRIGGERTABLE_COL_NAME = 1;    
    private static final int TRIGGERTABLE_COL_TOPIC = 2;
    private static final String[] TRIGGERTABLE_COLPROPS = new String[] {"Enabled", "Name", "Topic"};
    
    /**
     * Same rule for the filter table. The order error, main, history, name must match the four
     * columns created in constructGUI and the slots of the editor array.
     */
    private static final int FILTERTABLE_COL_ERROR = 0;
    private static final int FILTERTABLE_COL_MAIN = 1;
    private static final int FILTERTABLE_COL_HISTORY = 2;
    private static final int FILTERTABLE_COL_NAME = 3;    
    private static final String[] FILTERTABLE_COLPROPS = new String[] {"Error", "Main", "History", "Name"};
    
    // data fields
    private CMTopTriggerManager m_triggerManager = CMTopTriggerManager.getInstance();
    
    /**
     * Filled by createImages. Any image may stay null if its icon is missing or unreadable, and
     * the code that uses them then falls back to button text or to no icon.
     */
    private Image m_imageChecked;
    private Image m_imageUnchecked;
    private Image m_imageDelete;
    private Image m_imageEdit;
    private Image m_imageNewTrigger;
    private Image m_imageNewFilter;
    private Image m_imageError;
    
    /**
     * The raw tables are kept next to their viewers. m_filterTable is also switched on and off by
     * setFiltersTableEnabled.
     */
    private Table m_triggerTable;
    private Table m_filterTable;
    private TableViewer m_viewerTriggerTable;
    private TableViewer m_viewerFilterTable;
    private Composite m_compositeTriggers;
    private Composite m_compositeFilters;
    /**
     * The filter buttons are kept as fields because setFiltersTableEnabled toggles them later. The
     * trigger buttons are needed only inside constructGUI and stay local.
     */
    private Button newFilterButton;
	private Button editFilterButton;
	private Button deleteFilterButton;
    
    /**
     * Passed to RowFilterTriggerDialog when a filter-based trigger is created or edited.
     */
    private CMTopRowFilterListProvider m_filterListProvider;
    /**
     * Stays null until setFilterList is called. The filter content provider, label provider, cell
     * modifier and the three filter buttons all read it.
     */
    private CMTopRowFilterList m_currentFilterList;

    // Constructor
    public TriggerAndFilterPanel(Composite parent, int style, CMTopRowFilterListProvider provider)
    {    	
        super(parent, style);
        
        m_filterListProvider = provider;
        // Images are loaded before constructGUI, because constructGUI chooses between an image and
        // a text label for each button at build time.
        createImages(parent);
        constructGUI();
    }
    
    /**
     * Each icon is loaded in its own try block, so one failed read does not stop the rest. The
     * checked/unchecked pair shares a block, so if reading unchecked.gif fails, checked may still
     * be set. Consumers therefore treat the pair as usable only when both images are non-null.
     */
    private void createImages(Composite parent)
    {
        // getEntry returns null for a missing bundle entry, which is why every URL is checked
        // before its stream is opened.
        Bundle bundle = CMTopPlugin.getDefault().getBundle();
        try
        {
            URL checkedURL = bundle.getEntry("/icons/checked.gif");
            URL uncheckedURL = bundle.getEntry("/icons/unchecked.gif");
            if (checkedURL != null && uncheckedURL != null)
            {
                m_imageChecked = new Image(parent.getDisplay(), checkedURL.openStream());
                m_imageUnchecked = new Image(parent.getDisplay(), uncheckedURL.openStream());
            }
        }
        catch (IOException e)
        {
        }
        try
        {
            URL deleteURL = bundle.getEntry("/icons/delete.gif");
            if (deleteURL != null)
                m_imageDelete = new Image(parent.getDisplay(), deleteURL.openStream());
        }
        catch (IOException e)
        {
        }
        try
        {
            URL editURL = bundle.getEntry("/icons/edit.gif");
            if (editURL != null)
                m_imageEdit = new Image(parent.getDisplay(), editURL.openStream());
        }
        catch (IOException e)
        {
        }
        try
        {
            URL newTriggerURL = bundle.getEntry("/icons/newTrigger.gif");
            if (newTriggerURL != null)
                m_imageNewTrigger = new Image(parent.getDisplay(), newTriggerURL.openStream());
        }
        catch (IOException e)
        {
        }
        try
        {
            URL newFilterURL = bundle.getEntry("/icons/newFilter.gif");
            if (newFilterURL != null)
                m_imageNewFilter = new Image(parent.getDisplay(), newFilterURL.openStream());
        }
        catch (IOException e)
        {
        }
        
        try
        {
            URL errorURL = bundle.getEntry("/icons/error.gif");
            if (errorURL != null)
                m_imageError = new Image(parent.getDisplay(), errorURL.openStream());
        }
        catch (IOException e)
        {
        }
    }
    
    // Creates all child controls
    private void constructGUI()
    {
        // FillLayout makes the sash fill the whole panel. The vertical SashForm stacks the trigger
        // area above the filter area with a divider the user can drag.
        setLayout(new FillLayout());
        SashForm split = new SashForm(this, SWT.VERTICAL);
        
        m_compositeTriggers = new Composite(split, SWT.NONE);
        m_compositeTriggers.setLayout(new GridLayout(1, false));
        GUIHelper.createLabel(m_compositeTriggers, SWT.NONE, "Triggers:");

        m_triggerTable = GUIHelper.createTable(m_compositeTriggers, SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL, true, true);
        m_triggerTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        // The enabled column has an empty header, so its tooltip is the only thing that names it.
        GUIHelper.createTableColumn(m_triggerTable, SWT.CENTER, "", 22).setToolTipText("Enabled");
        GUIHelper.createTableColumn(m_triggerTable, SWT.NONE, TRIGGERTABLE_COLPROPS[TRIGGERTABLE_COL_NAME]);
        GUIHelper.createTableColumn(m_triggerTable, SWT.NONE, TRIGGERTABLE_COLPROPS[TRIGGERTABLE_COL_TOPIC]);
        m_viewerTriggerTable = new TableViewer(m_triggerTable);
        // The column properties are the keys JFace hands to TriggerCellEditor, so they must be set
        // before cell editing can work.
        m_viewerTriggerTable.setColumnProperties(TRIGGERTABLE_COLPROPS);
        // The editor array is indexed by column, using the same constants as the property array.
        CellEditor[] editors = new CellEditor[TRIGGERTABLE_COLPROPS.length];
        editors[TRIGGERTABLE_COL_ENABLED] = new CheckboxCellEditor(m_triggerTable);
        editors[TRIGGERTABLE_COL_NAME] = new TextCellEditor(m_triggerTable);
        editors[TRIGGERTABLE_COL_TOPIC] = new TextCellEditor(m_triggerTable);
        m_viewerTriggerTable.setCellEditors(editors);
        m_viewerTriggerTable.setCellModifier(new TriggerCellEditor());
        m_viewerTriggerTable.setContentProvider(new TriggerTableContentProvider());
        // The label provider is registered with the manager here, and its dispose method removes
        // it again, so the manager does not keep notifying a disposed table.
        TriggerLableProvider labelProvider = new TriggerLableProvider();
        m_triggerManager.addTriggerListViewer(labelProvider);
        m_viewerTriggerTable.setLabelProvider(labelProvider);
        // The manager is set as input only to start the first fetch; TriggerTableContentProvider
        // does not read this argument.
        m_viewerTriggerTable.setInput(m_triggerManager);

        Composite triggerButtonBar = new Composite(m_compositeTriggers, SWT.NONE);
        triggerButtonBar.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        triggerButtonBar.setLayout(new GridLayout(3, false));

        // Asks for the trigger type first. Choice 0 opens RowFilterTriggerDialog, which needs the
        // filter list provider, and choice 1 opens CountTriggerDialog. Cancelling either dialog
        // adds nothing to the manager.
        Button newTriggerButton = GUIHelper.createButton(triggerButtonBar, SWT.PUSH, null,
                new SelectionAdaptor()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        RadioButtonChoiceDialog choice = new RadioButtonChoiceDialog(getShell(), "Trigger Type",
                                new String[] { "Filter Based Trigger", "Row Count Based Filter" });
                        if (choice.open() == Dialog.OK)
                        {
                            if (choice.getSelectionIndex() == 0)
                            {
                                RowFilterTriggerDialog dialog = new RowFilterTriggerDialog(getShell(), m_filterListProvider);
                                if (dialog.open() == Dialog.OK)
                                {
                                    CMTopTrigger trig = dialog.getGeneratedTrigger();
                                    m_triggerManager.addTrigger(trig);
                                }
                            }
                            else if (choice.getSelectionIndex() == 1)
                            {
                                CountTriggerDialog dialog = new CountTriggerDialog(getShell());
                                if (dialog.open() == Dialog.OK)
                                {
                                    CMTopTrigger trig = dialog.getGeneratedTrigger();
                                    m_triggerManager.addTrigger(trig);
                                }
                            }                
                        }
                    }
                });
        newTriggerButton.setToolTipText("Create new trigger");
        // If the icon failed to load, the button shows short text instead, so it is never blank.
        if (m_imageNewTrigger != null)
            newTriggerButton.setImage(m_imageNewTrigger);
        else
            newTriggerButton.setText("new");

        Button editTriggerButton = GUIHelper.createButton(triggerButtonBar, SWT.PUSH, null,
                new SelectionAdaptor()
                {
                    public void widgetSelected(SelectionEvent e)
                    {                   
                        // Edits only the first selected trigger. The dialog is chosen by the
                        // trigger's runtime type and receives the existing trigger, and
                        // triggerChanged is reported only when the dialog closes with OK.
                        StructuredSelection selection = (StructuredSelection) m_viewerTriggerTable.getSelection();
                        if (!selection.isEmpty())
                        {
                            CMTopTrigger trig = (CMTopTrigger) selection.getFirstElement();
                            if (trig instanceof CountTrigger)
                            {
                                CountTriggerDialog dialog = new CountTriggerDialog(getShell(), (CountTrigger) trig);
                                if (dialog.open() == Dialog.OK)
                                    m_triggerManager.triggerChanged(trig);
                            }
                            else if (trig instanceof CMTopRowFilterTrigger)
                            {
                            	// Any Throwable from building or running the row-filter trigger
                            	// dialog is printed and swallowed, so the click handler returns
                            	// normally.
                            	try
                            	{
                                RowFilterTriggerDialog dialog = new RowFilterTriggerDialog(getShell(), (CMTopRowFilterTrigger) trig, m_filterListProvider);
                                if (dialog.open() == Dialog.OK)
                                    m_triggerManager.triggerChanged(trig);
                            	}
                            	catch (Throwable t)
                            	{
                            		t.printStackTrace();
                            	}
                            }
                        }                    
                    }
                });
        editTriggerButton.setToolTipText("Edit trigger");
        if (m_imageEdit != null)
            editTriggerButton.setImage(m_imageEdit);
        else
            editTriggerButton.setText("edit");
                    
        Button deleteTriggerButton = GUIHelper.createButton(triggerButtonBar, SWT.PUSH, null,
                new SelectionAdaptor()
                {
                    public void widgetSelected(SelectionEvent e)
                    {                   
                        // Removes the first selected trigger straight away, without asking for
                        // confirmation. An empty selection does nothing.
                        StructuredSelection selection = (StructuredSelection) m_viewerTriggerTable.getSelection();
                        if (!selection.isEmpty())
                        {
                            CMTopTrigger trig = (CMTopTrigger) selection.getFirstElement();
                            m_triggerManager.removeTrigger(trig);
                        }                    
                    }
                });
        deleteTriggerButton.setToolTipText("Delete trigger");
        if (m_imageDelete != null)
            deleteTriggerButton.setImage(m_imageDelete);
        else
            deleteTriggerButton.setText("delete");
        
        m_compositeFilters = new Composite(split, SWT.NONE);
        m_compositeFilters.setLayout(new GridLayout(1, false));
        GUIHelper.createLabel(m_compositeFilters, SWT.NONE, "Filters:");

        m_filterTable = GUIHelper.createTable(m_compositeFilters, SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL, true, true);
        m_filterTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        // The error column works like the enabled column: it has an empty header, and its tooltip
        // names it.
        GUIHelper.createTableColumn(m_filterTable, SWT.NONE, "", 22).setToolTipText("Error");
        GUIHelper.createTableColumn(m_filterTable, SWT.NONE, FILTERTABLE_COLPROPS[FILTERTABLE_COL_MAIN]);
        GUIHelper.createTableColumn(m_filterTable, SWT.NONE, FILTERTABLE_COLPROPS[FILTERTABLE_COL_HISTORY]);
        // The header reads "Filter" while the property key is "Name". Headers are display text
        // only, and the property array drives cell editing.
        GUIHelper.createTableColumn(m_filterTable, SWT.NONE, "Filter");        
        m_viewerFilterTable = new TableViewer(m_filterTable);
        m_viewerFilterTable.setColumnProperties(FILTERTABLE_COLPROPS);
        // This array has four slots, one editor per filter column, indexed by the FILTERTABLE_COL
        // constants.
        CellEditor[] filtereditors = new CellEditor[FILTERTABLE_COLPROPS.length];
        filtereditors[FILTERTABLE_COL_ERROR] = new TextCellEditor(m_triggerTable);
        filtereditors[FILTERTABLE_COL_MAIN] = new CheckboxCellEditor(m_triggerTable);
        filtereditors[FILTERTABLE_COL_HISTORY] = new CheckboxCellEditor(m_triggerTable);
        filtereditors[FILTERTABLE_COL_NAME] = new TextCellEditor(m_triggerTable);
        m_viewerFilterTable.setCellEditors(filtereditors);
        m_viewerFilterTable.setCellModifier(new FilterCellEditor());
        m_viewerFilterTable.setContentProvider(new FilterTableContentProvider());
        m_viewerFilterTable.setLabelProvider(new FilterLableProvider());
        // m_currentFilterList is still null here, so the filter table starts empty and
        // unregistered until setFilterList is called.
        m_viewerFilterTable.setInput(m_currentFilterList);

        Composite filterButtonBar = new Composite(m_compositeFilters, SWT.NONE);
        filterButtonBar.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        filterButtonBar.setLayout(new GridLayout(3, false));

        newFilterButton = GUIHelper.createButton(filterButtonBar, SWT.PUSH, null,
                new SelectionAdaptor()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        // A new filter needs the columns of the current list's schema. If the
                        // schema has no entries, an error message is shown instead of the dialog.
                        final CMTopMasterRow schema = m_currentFilterList.getSchema();
                        if (!schema.hasEntries())
                        	MessageDialog.openError(getShell(), "Error", "The table is not populated, there is no columns to base filtering on.\nPlease refresh.");
                        else
                        {                        
	                        CMTopRuleBasedFilterDialog dialog = new CMTopRuleBasedFilterDialog(getShell(), schema); 
	                        if (dialog.open() == Dialog.OK)
	                        {
	                        	// A null result from the dialog is ignored, so nothing is added
	                        	// even after OK.
	                        	CMTopRowFilter result = dialog.getGeneratedFilter();
	                        	if (result != null)                        		
	                        		m_currentFilterList.addFilter(result);
	                        }
                        }
                    }
                }); 
        newFilterButton.setToolTipText("Create new filter");
        if (m_imageNewFilter != null)
            newFilterButton.setImage(m_imageNewFilter);
        else
            newFilterButton.setText("new");

        editFilterButton = GUIHelper.createButton(filterButtonBar, SWT.PUSH, null,
                new SelectionAdaptor()
                {
                    public void widgetSelected(SelectionEvent e)
                    {                   
                    	// The whole edit path sits in a try block, so any Throwable, including one
                    	// from the cast to RuleBasedRowFilter, is printed and swallowed.
                    	try
                    	{
	                        StructuredSelection selection = (StructuredSelection) m_viewerFilterTable.getSelection();
	                        if (!selection.isEmpty())
	                        {
	                            CMTopRowFilter filter = (CMTopRowFilter) selection.getFirstElement();                          
	                            final CMTopMasterRow schema = m_currentFilterList.getSchema();
	                            // Editing applies the same schema check as creating a filter.
	                            // filterChanged is reported only when the dialog closes with OK.
	                            if (!schema.hasEntries())
	                            	MessageDialog.openError(getShell(), "Error", "The table is not populated, there is no columns to base filtering on.\nPlease refresh.");
	                            else
	                            {
	                                CMTopRuleBasedFilterDialog dialog = new CMTopRuleBasedFilterDialog(getShell(), schema, (RuleBasedRowFilter) filter); 
	                                if (dialog.open() == Dialog.OK)
	                                    m_currentFilterList.filterChanged(filter);
	                            }
	                        }
                    	}
                    	catch (Throwable t)
                    	{
	                    	t.printStackTrace();
                    	}
                    }
                });
        editFilterButton.setToolTipText("Edit filter");
        if (m_imageEdit != null)
        	editFilterButton.setImage(m_imageEdit);
        else
        	editFilterButton.setText("edit");
                    
        deleteFilterButton = GUIHelper.createButton(filterButtonBar, SWT.PUSH, null,                
                new SelectionAdaptor()
                {
                    public void widgetSelected(SelectionEvent e)
                    {                   
                        // Removes the first selected filter from the current list. The table drops
                        // the row through filterRemoved.
                        StructuredSelection selection = (StructuredSelection) m_viewerFilterTable.getSelection();
                        if (!selection.isEmpty())
                        {
                            CMTopRowFilter filter = (CMTopRowFilter) selection.getFirstElement();
                            m_currentFilterList.removeFilter(filter);
                        }                    
                    }
                });
        deleteFilterButton.setToolTipText("Delete filter");
        if (m_imageDelete != null)
        	deleteFilterButton.setImage(m_imageDelete);
        else
        	deleteFilterButton.setText("delete");
    }

    // public methods
    
    /**
     * Tells how the filters table should look like - enabled or in 'read-only' state.<br>
     * When enabled, filter can be edited, otherwise it can't. 
     */
    public void setFiltersTableEnabled(boolean enabled)
    {
    	// Covers only the filter table and its three buttons. The trigger side stays usable either
    	// way.
    	m_filterTable.setEnabled(enabled);
    	newFilterButton.setEnabled(enabled);
    	editFilterButton.setEnabled(enabled);
    	deleteFilterButton.setEnabled(enabled);
    }
    
    /**
     * Sets input for the filter table.
     */
    public void setFilterList(CMTopRowFilterList list)
    {
        // The field is assigned before setInput because getElements reads the field, not the input
        // argument, during the refresh that setInput starts. In the other order, the table would
        // show the previous list's filters.
        m_currentFilterList = list;
        m_viewerFilterTable.setInput(list);
    }
}
