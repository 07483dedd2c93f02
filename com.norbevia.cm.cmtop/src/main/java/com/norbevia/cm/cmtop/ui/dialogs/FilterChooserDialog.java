/*
 * Shows the filters of one CMTopRowFilterList in a two-column table, lets the user add a filter
 * through CMTopRuleBasedFilterDialog, and keeps the selected filter when OK is pressed. The inner
 * renderer acts as the table's content provider and label provider. It also registers itself on
 * the list as a viewer, so filter additions, changes and removals reported by the list are applied
 * to the table directly. The constructor loads the button icon before createDialogArea runs.
 * Callers read getChosenFilter after open() returns OK.
 */
package com.norbevia.cm.cmtop.ui.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.filters.CMTopRowFilter;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterList;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterListViewer;

import java.io.IOException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class FilterChooserDialog extends AbstractCMToolsDialog
{
    /**
     * Receives list notifications only after inputChanged has stored the viewer and registered
     * this renderer, so the viewer field is set before any filterAdded, filterChanged or
     * filterRemoved call reaches it.
     */
    private class CMTopRowFilterChooserTableRenderer 
        extends LabelProvider
    implements IStructuredContentProvider, ITableLabelProvider, CMTopRowFilterListViewer 
    {
        private TableViewer viewer;
        public Object[] getElements(Object inputElement)
        {
            // Ignores inputElement and reads the dialog's own list, which is the same object
            // passed to setInput in createDialogArea.
            return m_filterList.getFilters().toArray();
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
            this.viewer = (TableViewer)viewer;
            // When the input is replaced, the renderer unregisters from the old list first, so
            // that list no longer pushes its changes into this table.
            if (oldInput != null)
                ((CMTopRowFilterList)oldInput).removeFilterListViewer(this);
            
            if (newInput != null)
                ((CMTopRowFilterList)newInput).addFilterListViewer(this);
        }

        public Image getColumnImage(Object element, int columnIndex)
        {
            return null;
        }

        public String getColumnText(Object element, int columnIndex)
        {
            CMTopRowFilter filter = (CMTopRowFilter)element;
            // Column 0 shows the filter name and column 1 its summary; any other index yields an
            // empty string.
            switch(columnIndex)
            {
                case COL_FILTER_NAME :
                    return filter.getName();
                case COL_FILTER_SUMMARY :
                    return filter.getSummary();
            }
            return "";
        }

        public void filterAdded(CMTopRowFilter added)
        {
            viewer.add(added);
        }

        public void filterChanged(CMTopRowFilter changed, boolean appliedToMainTable, boolean appliedToHistoryTable)
        {
            viewer.refresh(changed);
        }

        public void filterRemoved(CMTopRowFilter removed)
        {
            viewer.remove(removed);
        }

        public void schemaChanged()
        {}
        
    }
    
    private static final int COL_FILTER_NAME = 0;
    private static final int COL_FILTER_SUMMARY = 1;
    
    private CMTopRowFilterList m_filterList;
    
    private Table m_tableFilters;
    private TableViewer m_viewerFilters;
    
    private CMTopRowFilter m_chosenFilter;
    
    private Image m_imageNewFilter;
    
    public FilterChooserDialog(Shell shell, CMTopRowFilterList filters)
    {
        super(shell);
        m_filterList = filters;
        createImages(shell);
    }

    /**
     * If the icon stream can't be read, the IOException is swallowed and m_imageNewFilter stays
     * null, which makes createDialogArea label the button "new" instead of showing an icon.
     */
    private void createImages(Shell shell)
    {
        try
        {
            URL newFilterURL = CMTopPlugin.getDefault().getBundle().getEntry("/icons/newFilter.gif");
            m_imageNewFilter = new Image(shell.getDisplay(), newFilterURL.openStream());
        }
        catch (IOException e)
        {
            
        }
    }

    protected Control createDialogArea(Composite parent)
    {
        parent.setLayout(new GridLayout(1, false));
        m_tableFilters = GUIHelper.createTable(parent, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, true, true);
        GUIHelper.createTableColumn(m_tableFilters, SWT.NONE, "Name");
        GUIHelper.createTableColumn(m_tableFilters, SWT.NONE, "Summary");
        
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 200;
        data.heightHint = 100;
        m_tableFilters.setLayoutData(data);
        
        // setInput calls the renderer's inputChanged, which registers it with m_filterList, so
        // both providers must be set before that call.
        m_viewerFilters = new TableViewer(m_tableFilters);
        CMTopRowFilterChooserTableRenderer renderer = new CMTopRowFilterChooserTableRenderer();        
        m_viewerFilters.setContentProvider(renderer);
        m_viewerFilters.setLabelProvider(renderer);
        m_viewerFilters.setInput(m_filterList);

        Button newFilterButton = GUIHelper.createButton(parent, SWT.PUSH, null, new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                // A new filter is built from the schema's columns, so an empty schema is rejected
                // with a message instead of opening the rule dialog.
                CMTopMasterRow schema = m_filterList.getSchema();
                if (!schema.hasEntries())
                    MessageDialog.openError(getShell(), "Error", "The table is not populated, there are no columns to base filtering on.\nPlease refresh.");
                else
                {
                    CMTopRuleBasedFilterDialog dialog = new CMTopRuleBasedFilterDialog(getShell(), schema);
                    if (dialog.open() == Dialog.OK)
                    {
                        CMTopRowFilter result = dialog.getGeneratedFilter();
                        // A cancelled rule dialog or a null result leaves the list unchanged.
                        if (result != null)
                            m_filterList.addFilter(result);                       
                    }
                }
            }
        });
        newFilterButton.setToolTipText("Create new filter");
        if (m_imageNewFilter != null)
            newFilterButton.setImage(m_imageNewFilter);
        else
            newFilterButton.setText("new");

        return parent;
    }

    protected void okPressed()
    {
        // The dialog closes only when a row is selected; if several are selected, only the first
        // becomes m_chosenFilter.
        StructuredSelection selection = (StructuredSelection) m_viewerFilters.getSelection();
        if (!selection.isEmpty())
        {
            m_chosenFilter = (CMTopRowFilter)selection.getFirstElement();
            super.okPressed();
        }
        else
            MessageDialog.openError(getShell(), "Error", "You must select a filter");
    }

    /**
     * Null until OK succeeds with a selection, and still null after Cancel.
     */
    public CMTopRowFilter getChosenFilter()
    {
        return m_chosenFilter;
    }
}
