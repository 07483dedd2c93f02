/*
 * Shows the CM properties of the item selected in the content tree view in a property table, and
 * lets the user edit single values and write them back to CM. A selection listener on the content
 * tree sets the current item and asks CM for its properties. The query completes asynchronously,
 * parses the response into the item, and then refills the table on the display thread through an
 * UpdateTableAction. The retrieveAllProps toggle picks whether the table shows the full property
 * set or the minimal set. Edits go through a prompt dialog and an update request, and the server's
 * returned values are merged back into the item that was selected when the request was sent. The
 * devmode configuration setting turns the table's edit mode on and off.
 */
package com.norbevia.cm.cmbrowser.views;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;
import com.norbevia.cm.cmbrowser.constants.CMBrowserConstants;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.parsing.CMBrowserParsingUtil;
import com.norbevia.cm.cmbrowser.parsing.EmptyQueryResultException;
import com.norbevia.cm.cmbrowser.ui.table.PropertyTable;
import com.norbevia.cm.cmbrowser.ui.table.PropertyTableListener;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.config.CMToolsConfiguration;
import com.norbevia.cm.cmtools.core.config.CMToolsConfigurationChangeListener;
import com.norbevia.cm.cmtools.core.data.CMProperty;
import com.norbevia.cm.cmtools.core.dialogs.CMToolsTextPromptDialog;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.QueryRequest;
import com.norbevia.cm.cmtools.core.request.SingleObjectUpdateRequest;
import com.norbevia.cm.cmtools.core.status.StatusFactory;
import com.norbevia.cm.cmtools.util.LineByLineStringComparator;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

public class PropertiesTableView extends ViewPart implements CMToolsConfigurationChangeListener 
{
    public static final String VIEW_ID = "com.norbevia.cm.cmbrowser.views.PropertiesTableView";
    

    /**
     * The table is also the site's selection provider, so the properties selected here are what
     * other parts receive when they listen for this view's id.
     */
    private PropertyTable propertyTable;
    /**
     * The tree item whose properties are shown, or null when the current tree selection is empty
     * or is not a CMBrowserTreeItem.
     */
    private CMBrowserTreeItem item;
    private ISelectionService selectionService;
    private ISelectionListener listener;

    private Action refreshPropertiesTableAction;
    private Action retrievePropsAction;
    /**
     * Mirrors the checked state of retrievePropsAction; when it is false only
     * CMBrowserConstants.MINIMAL_PROPS are put in the table.
     */
    private boolean retrieveAllProps;


    /**
     * Wraps a table refill so it can be started from a request completion callback. performAction
     * queues updateTable through asyncExec, so the table is always touched on the display thread,
     * as SWT requires for widgets.
     */
    private abstract class UpdateTableAction
    {
        abstract void updateTable(CMBrowserTreeItem item);
        
        void performAction(final CMBrowserTreeItem item)
        {
            runInGUIThread(new Runnable()
                           {
                               public void run()
                               {
                                   updateTable(item);
                               }
                           });
        }
    }


    /**
     * The constructor.
     */
    public PropertiesTableView() {
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    public void createPartControl(Composite parent) 
    {
        propertyTable = new PropertyTable(parent);
        // Registering the table as selection provider lets PropertyXMLView follow the selected
        // property through the selection service.
        getSite().setSelectionProvider(propertyTable);

        propertyTable.addPropertyTableListener(new PropertyTableListener()
            {
                public void propertySelected(CMProperty property)
                {
                }

                public void propertyUnselected()
                {
                }

                // A null property is ignored, so handleEdit always receives a real property.
                public void editProperty(CMProperty property)
                {
                    if (property != null)
                    {
                        handleEdit(property);
                    }

                }
            
                public void refreshRequested() 
                {
                    // A refresh from the table re-queries CM instead of reusing cached properties.
                    refreshPropertiesTable(true);
                }
            });

        // The order matters: the update actions must exist before any refresh can pass them to
        // queryProperties, the toolbar actions must exist before they are added, and
        // selectionService must be set before the listener is registered and the initial selection
        // is read.
        createUpdateTableActions();
        makeActions();
        contributeToActionBars();
        selectionService = getSite().getWorkbenchWindow().getSelectionService();
        registerSelectionListener();
        // Fills the table at once from whatever is already selected, so the view is not empty
        // until the next selection change.
        handleInitialSelection();
        // The same setting key is unregistered in dispose, so the view stops receiving
        // settingChanged once it is closed.
        CMToolsConfiguration.getConfig().registerListener(this, new String[] {"com.norbevia.cm.cmtools.devmode"});
    }

    private void contributeToActionBars() 
    {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalToolBar(bars.getToolBarManager());
    }

    private void fillLocalToolBar(IToolBarManager manager) 
    {
        manager.add(retrievePropsAction);
        manager.add(refreshPropertiesTableAction);
    }

    private void createUpdateTableActions()
    {
        // Used after a query when the full property set should be shown.
        tableActionPostAllProperties = new UpdateTableAction()
        {
            void updateTable(CMBrowserTreeItem item)
            {
                propertyTable.setInput(item.getProperties());
            }
        };

        // Used after a query when only the minimal subset should be shown, even though the query
        // fetched every property.
        tableActionPostMinimalProperties = new UpdateTableAction()
        {
            void updateTable(CMBrowserTreeItem item)
            {
                propertyTable.setInput(item.getProperties(CMBrowserConstants.MINIMAL_PROPS));
            }
        };
    }

    private void makeActions() 
    {
        // The toolbar refresh always goes to CM, unlike the checkbox toggle below.
        refreshPropertiesTableAction = new Action() 
        {
            public void run() 
            {
                final boolean queryCM = true;
                refreshPropertiesTable(queryCM);
            }
        };

        refreshPropertiesTableAction.setImageDescriptor(CMBrowserPlugin.getImageDescriptor("icons/refreshTable.png"));
        refreshPropertiesTableAction.setText("Refresh Properties");
        refreshPropertiesTableAction.setToolTipText("Refresh properties table from CM");

        retrievePropsAction = new Action("Retrieve all properties", Action.AS_CHECK_BOX)
        {
            public void run()
            {
                // Copies the new checked state before refreshing, because the refresh code reads
                // retrieveAllProps instead of the action.
                retrieveAllProps = retrievePropsAction.isChecked();

                final boolean queryCM = false;
                // Toggling works from memory where it can: switching to all properties queries CM
                // only if the item does not yet hold them, and switching back just filters to the
                // minimal set.
                refreshPropertiesTable(queryCM);
            }
        };

        retrievePropsAction.setImageDescriptor(CMBrowserPlugin.getImageDescriptor("icons/icon_portlet_group.gif"));
        retrievePropsAction.setToolTipText("Toggle between retrieving a small set of properties and all properties");
    }

    private ISelectionService registerSelectionListener() 
    {
        listener = new ISelectionListener() 
        {
            public void selectionChanged(IWorkbenchPart part, ISelection selection) 
            {
                handleSelection(selection);
            }
        };
        
        // Only selections posted by the part with the ContentTreeView id reach handleSelection;
        // selections in other parts are ignored.
        selectionService.addSelectionListener("com.norbevia.cm.cmbrowser.views.ContentTreeView", listener);
        return selectionService;
    }

    private void handleInitialSelection()
    {
        // The service returns the active part's selection, which may come from any part;
        // handleSelection then leaves item null if the selection is not a tree item.
        ISelection selection = selectionService.getSelection();

        if (selection == null)
        {
            propertyTable.setInput(null);
        }
        else
        {
            handleSelection(selection);
        }
    }

    /*
     * Handles a selection
     */
    private void handleSelection(ISelection selection) 
    {
        // Clearing item first means an empty selection, or a first element that is not a
        // CMBrowserTreeItem, ends with an empty table.
        item = null;
        Object obj = null;
        if (!selection.isEmpty()) 
        {
            if (selection instanceof IStructuredSelection) 
            {
                IStructuredSelection structuredSelection = (IStructuredSelection) selection;
                // Only the first element of a multi-selection is shown.
                obj = structuredSelection.getFirstElement();
            }
            else if (selection instanceof TreeSelection)
            {
                TreeSelection treeSelection = (TreeSelection) selection;
                obj = treeSelection.getFirstElement();
            }
        }
        
        if (obj != null && obj instanceof CMBrowserTreeItem)
        {
            item = (CMBrowserTreeItem) obj;
        }
        
        // Every selection change queries CM for fresh values instead of using properties cached on
        // the item.
        refreshPropertiesTable(true);
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        propertyTable.setFocus();
    }

    @Override
    public void dispose() 
    {
        selectionService.removeSelectionListener("com.norbevia.cm.cmbrowser.views.ContentTreeView", listener);
        CMToolsConfiguration.getConfig().unregisterListener(this, new String[] {"com.norbevia.cm.cmtools.devmode"});
        super.dispose();
    }

    private String showEditDialog(String propertyName, String text, boolean isComplex)
    {
        String newValue = null;
        CMToolsTextPromptDialog dialog = new CMToolsTextPromptDialog(
            getSite().getShell(),
            "Edit",
            "Enter the new value for " + propertyName,
            text,
            isComplex);

        // open blocks until the dialog closes; anything but OK leaves newValue null, which
        // handleEdit treats as a cancel.
        if (dialog.open() == IDialogConstants.OK_ID)
        {
            newValue = dialog.getText();
        }
        return newValue;
    }

    private UpdateTableAction tableActionPostMinimalProperties;
    private UpdateTableAction tableActionPostAllProperties;


    /**
     * With no item, the table is cleared whatever refreshFromCM says. Otherwise true always sends
     * a query, and false uses memory when it can.
     */
    private void refreshPropertiesTable(final boolean refreshFromCM)
    {
        if (item == null)
        {
            propertyTable.setInput(null);
        }
        else
        {
            if (refreshFromCM)
            {
                queryAllPropertiesAndRefreshTable(item);
            }
            else
            {
                refreshPropertiesTableFromMemoryIfPossible(item);
            }
        }
    }

    /**
     * Example: retrieveAllProps true and hasAllProperties false sends an ALL_PROPS query and shows
     * everything once it returns; if hasAllProperties is true the cached set is shown at once;
     * with retrieveAllProps false the minimal subset is taken from memory without a query.
     */
    private void refreshPropertiesTableFromMemoryIfPossible(final CMBrowserTreeItem item)
    {
        // Fill the table with properties from memory if possible;
        // otherwise, query CM for properties and then fill the table
        if (retrieveAllProps)
        {
            if (!item.hasAllProperties())
            {
                queryProperties(item, CMBrowserConstants.ALL_PROPS, true, tableActionPostAllProperties);
            }
            else
            {
                propertyTable.setInput(item.getProperties());
            }
        }
        else
        {
            propertyTable.setInput(item.getProperties(CMBrowserConstants.MINIMAL_PROPS));
        }
    }

    /**
     * The query always asks for ALL_PROPS and marks the item as holding them, so a later switch of
     * the toggle to all properties can be served from memory; the toggle only picks which table
     * refill runs afterwards.
     */
    private void queryAllPropertiesAndRefreshTable(final CMBrowserTreeItem item)
    {
        UpdateTableAction updateAction = null;
        if (retrieveAllProps)
        {
            updateAction = tableActionPostAllProperties;
        }
        else
        {
            updateAction = tableActionPostMinimalProperties;
        }
        
        queryProperties(item, CMBrowserConstants.ALL_PROPS, true, updateAction);
    }

    private void queryProperties(final CMBrowserTreeItem item,
                                 String[] props,
                                 final boolean allProps,
                                 final UpdateTableAction updateAction)
    {
        // Query CM for the given properties, sorted by name
        String name = "defaultName";
        // The request is built from the item's query path, while the caption uses its search path
        // for display.
        QueryRequest req = new QueryRequest(item.getQueryPath(), props, name);
        req.setCaption("Querying properties for " + item.getSearchPath());

        // sendRequest returns before the response arrives, so the table is filled later by
        // updateAction, not by this method.
        CMCommunicator.getInstance().sendRequest(req, new RequestCompletionCallback<QueryRequest>()
            {
                public void notifyCompletion(final QueryRequest request, CMToolsException e)
                {
                    if (e == null)
                    {
                        try
                        {
                            // Parses the response document into the item's properties; the table
                            // is refilled only after this.
                            CMBrowserParsingUtil.addProperties(item, request.getResponseDocument());
                        } 
                        catch (EmptyQueryResultException e1)
                        {
                            // An empty result only queues the error dialog; the steps below still
                            // run, so the item is flagged and the table is refilled with whatever
                            // it holds.
                            runInGUIThread(new Runnable() {
                                public void run() 
                                {
                                    showError("CMBrowser", "CM returned an empty result when querying for " +
                                            item.getSearchPath() + ". The item may no longer exist in the content store.");
                                }
                            });
                        }

                        // The flag is what lets refreshPropertiesTableFromMemoryIfPossible skip
                        // later queries for this item.
                        if (allProps)
                        {
                            item.setHasAllProperties(true);
                        }
                        
                        if (updateAction != null)
                        {
                            updateAction.performAction(item);
                        }
                    }
                    else
                    {
                        // A failed request leaves the item and the table untouched and only
                        // reports the exception message on the display thread.
                        runInGUIThread(new Runnable() {
                                        public void run() 
                                        {
                                            showError("CMBrowser", e.getMessage());
                                        }
                        });
                    }
                }
                // The fatal flag is not used; both callback forms are handled the same way.
                public void notifyCompletion(QueryRequest request, CMToolsException e, boolean fatal)
                {
                    notifyCompletion(request, e);
                }
            }
        );
    }

    private void showError(String title, String message)
    {
        // Shows a blocking error under this plugin's id; callers queue it on the display thread
        // when they start from a request callback.
        StatusFactory.showBlockingErrorStatus("com.norbevia.cm.cmbrowser", title, message);
    }
    
    private void handleEdit(final CMProperty property)
    {
        // Editing needs a target object for the update request, so with no tree item an error is
        // shown and nothing is sent.
        if (item == null)
        {
            showError("Error", "No object selected from tree.");
            return;
        }
        
        String newValue = showEditDialog(property.getName(), property.getValue(), property.isComplex());
        
        if (newValue == null)
        {
            // Cancelled dialog; do nothing
            return;
        }
        
        boolean different;
        
        // A property with no current value always counts as changed, so any entered text, even an
        // empty one, is sent.
        if (property.getValue() == null)
        {
            different = true;
        }
        else if (!property.isComplex())
        {
            // Simple values must match exactly. Complex values are compared with
            // LineByLineStringComparator, where 0 means equal. Example: reopening the dialog and
            // pressing OK without changes sends no request.
            different = !(property.getValue().equals(newValue));
        }
        else
        {
            different = LineByLineStringComparator.compareStrings(property.getValue(), newValue) != 0;
        }
        
        
        if (different)
        {
            // The edit goes into a copy, so the shown property keeps its old value until the
            // server's response is merged by updatePropertyInUI.
            final CMProperty newProperty = new CMProperty(property);
            newProperty.setValue(newValue);
            final CMBrowserTreeItem owner = item;
            
            final SingleObjectUpdateRequest updateRequest = new SingleObjectUpdateRequest(item.getQueryPath(), item.getObjectClass());
            updateRequest.setCaption("Updating " + item.getSearchPath());
            updateRequest.addProperty(newProperty);
            
            // A tenantID change asks for confirmation first. Cancelling returns before anything is
            // sent, and confirming marks the update to be applied recursively to descendants.
            if (property.getName().equals("tenantID"))
            {
                boolean confirm = MessageDialog.openConfirm(getViewSite().getShell(), "Confirm edit tenantID", "Updating the tenantID property will be recursively applied to all descendents.\nContinue?");
                if (confirm)
                {
                    updateRequest.setUpdateTenantIDRecursive(true);
                }
                else
                {
                    return;
                }
            }
            
            // The response is handled asynchronously, and both outcomes are moved to the display
            // thread, because they show dialogs or update the table.
            CMCommunicator.getInstance().sendRequest(updateRequest, new RequestCompletionCallback<SingleObjectUpdateRequest>()
            {
                public void notifyCompletion(SingleObjectUpdateRequest request, 
                                             CMToolsException e)
                {
                    if (e != null)
                    {
                        runInGUIThread(new Runnable() {
                            public void run() 
                            {
                                showError("CMBrowser", e.getMessage());
                            }
                        });
                    }
                    else
                    {
                        runInGUIThread(new Runnable() {
                                    public void run() 
                                    {
                                        // Uses the item that was selected when the request was
                                        // sent, even if the selection changed in between.
                                        updatePropertyInUI(owner, request);
                                    }
                                });
                    }
                }
                
                // The fatal flag is not used; both callback forms are handled the same way.
                public void notifyCompletion(SingleObjectUpdateRequest request, CMToolsException e, boolean fatal)
                {
                    notifyCompletion(request, e);
                }
            });
         
        }
    }
    
    /**
     * Merges the values the server returned into the owner's own property objects, and refreshes
     * only the table rows whose value actually changed. A changed defaultName renames the owner,
     * and a changed searchPath updates its search path.
     */
    private void updatePropertyInUI(CMBrowserTreeItem owner, SingleObjectUpdateRequest updateResponse)
    {
        CMProperty propertyFromResponse, propertyFromOwner;
        boolean needToUpdateTree = false;
        for (Iterator<CMProperty> responseProperties = updateResponse.getResponseProperties().iterator(); responseProperties.hasNext();)
        {
            propertyFromResponse = responseProperties.next();
            propertyFromOwner = owner.getProperty(propertyFromResponse.getName());
            
            // Response properties that the owner does not hold are not added to it.
            if (propertyFromOwner == null)
            {
                //Property was not found on this item, skip it
                continue;
            }
            
            // Example: the owner holds "a" and the response holds "b", so the value and XML are
            // replaced and the row is refreshed; if both hold "b", nothing happens. A null owner
            // value is always replaced.
            if (propertyFromOwner.getValue() == null || !propertyFromOwner.getValue().equals(propertyFromResponse.getValue()))
            {
                propertyFromOwner.setValue(propertyFromResponse.getValue());
                propertyFromOwner.setXML(propertyFromResponse.getXML());
                propertyTable.refreshPropertyValue(propertyFromOwner);
                
                if (propertyFromResponse.getName().equals("defaultName"))
                {
                    owner.setName(propertyFromResponse.getValue());
                    needToUpdateTree = true;
                }
                else if (propertyFromResponse.getName().equals("searchPath"))
                {
                    owner.setSearchPath(propertyFromResponse.getValue());
                }
                
            }
        }
        
        // The tree is notified after the loop, at most once per response, and only for a
        // defaultName change; a searchPath change alone does not notify it.
        if (needToUpdateTree)
        {
            // Notifies with the owner whose name was changed.
            CMBrowserPlugin.getDefault().getNameChangeHandler().notifyNameChange(owner);
        }
    }
    
    private void runInGUIThread(Runnable r)
    {
        // asyncExec queues the runnable on the display thread and returns without waiting for it.
        getSite().getShell().getDisplay().asyncExec(r);
    }

    
    
    public void settingChanged(String setting, Object newValue)
    {
        //Only one config setting to consider.
        if (setting.equals("com.norbevia.cm.cmtools.devmode"))
        {
            // For this setting newValue must be a non-null Boolean, since it is cast and unboxed.
            boolean editable = (Boolean)newValue;
            propertyTable.setEditModeEnabled(editable);
        }
    }
    
}
