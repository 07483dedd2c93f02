/*
 * Shows the XML of the property selected in the properties table and, when dev mode is on, sends
 * the edited property back to CM. Two selection listeners share state. One follows the content
 * tree and remembers the last selected tree item in selectedItem. The other follows the properties
 * table and loads the selected property into the viewer, but only once a tree item has been seen.
 * The toolbar action builds an update request for that remembered item, and on success the
 * returned values are merged into that item on the display thread.
 */
package com.norbevia.cm.cmbrowser.views;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.ui.PropertyXMLViewer;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.config.CMToolsConfiguration;
import com.norbevia.cm.cmtools.core.config.CMToolsConfigurationChangeListener;
import com.norbevia.cm.cmtools.core.data.CMProperty;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.SingleObjectUpdateRequest;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * View showing the XML of the property selected in the properties table, and allowing
 * it to be edited and sent back to CM when dev mode is enabled.
 */

public class PropertyXMLView extends ViewPart
implements CMToolsConfigurationChangeListener {
    private PropertyXMLViewer propertyXMLViewer;
    private ISelectionService selectionService;
    private ISelectionListener listener;
    private Action sendProp;
    /**
     * Last tree item picked in the content tree; an empty or non-item selection there leaves it as
     * it was.
     */
    private CMBrowserTreeItem selectedItem;
    private ISelectionListener itemListener;
    public static final String VIEW_ID = "com.norbevia.cm.cmbrowser.views.PropertyXMLView";

    /**
     * The constructor.
     */
    public PropertyXMLView() {
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    public void createPartControl(Composite parent) {
        propertyXMLViewer = new PropertyXMLViewer(parent);


        // selectionService must be set before either listener is registered, because both
        // registration methods use it.
        selectionService = getSite().getWorkbenchWindow().getSelectionService();
        registerSelectionListener();
        // Both listeners are removed by the same part ids in dispose.
        registerItemSelectionListener();
        
        sendProp = new Action() {
                public void run() 
                {
                    handleEdit();
                }
            };
        sendProp.setImageDescriptor(CMBrowserPlugin.getImageDescriptor("icons/save.gif"));
        sendProp.setText("Update Property");
        sendProp.setToolTipText("Update Property");
        getViewSite().getActionBars().getToolBarManager().add(sendProp);
        
        // Removed again in dispose.
        CMToolsConfiguration.getConfig().registerListener(this, new String[] {"com.norbevia.cm.cmtools.devmode"});
    }
    
    private ISelectionService registerSelectionListener() {
        listener = new ISelectionListener() {
            public void selectionChanged(IWorkbenchPart part, ISelection selection) {
                // Property selections are ignored until a tree item has been selected, so every
                // property shown can be tied to a target object for updates.
                if (selectedItem != null)
                {
                    handleSelection(selection);
                }
            }
        };
        
        // Listens to the part with PropertiesTableView's id, whose selection provider is the
        // property table.
        selectionService.addSelectionListener(PropertiesTableView.VIEW_ID, listener);
        return selectionService;
    }
    
    /*
     * Handles a selection
     */
    private void handleSelection(ISelection selection) {
        
        // A non-empty selection is cast without a check, so the properties table must post
        // IStructuredSelection instances or a ClassCastException follows.
        if (!selection.isEmpty()) {
            
            // Get handle on the specified item
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            Object obj = structuredSelection.getFirstElement();
            
            // A first element that is not a CMProperty leaves the viewer showing its previous
            // input; only an empty selection clears it.
            if (obj instanceof CMProperty)
            {
                CMProperty prop = (CMProperty)obj;
                propertyXMLViewer.setInput(prop);
            }
            
            
        }
        else {
            propertyXMLViewer.clear();
        }
    }
    
    @Override
    public void dispose() 
    {
        selectionService.removeSelectionListener(PropertiesTableView.VIEW_ID, listener);
        selectionService.removeSelectionListener("com.norbevia.cm.cmbrowser.views.ContentTreeView", itemListener);
        CMToolsConfiguration.getConfig().unregisterListener(this, new String[] {"com.norbevia.cm.cmtools.devmode"});
        super.dispose();
    }
    
    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        propertyXMLViewer.setFocus();
    }

    private ISelectionService registerItemSelectionListener() {
        itemListener = new ISelectionListener() {
            public void selectionChanged(IWorkbenchPart part, ISelection selection) {
                handleItemSelection(selection);
            }
        };
        
        selectionService.addSelectionListener("com.norbevia.cm.cmbrowser.views.ContentTreeView", itemListener);
        return selectionService;
    }
    
    private void handleItemSelection(ISelection selection) {
        
        // As in handleSelection, the cast assumes the content tree posts IStructuredSelection
        // instances.
        if (!selection.isEmpty()) {
            
            // Get handle on the specified item
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            Object obj = structuredSelection.getFirstElement();
            
            if (obj instanceof CMBrowserTreeItem) {
                selectedItem = (CMBrowserTreeItem)obj;
            }
        }
    }

    
    public void settingChanged(String setting, Object newValue)
    {
        //Only one config setting to consider.
        if (setting.equals("com.norbevia.cm.cmtools.devmode"))
        {
            // Any change to this setting calls enableEdit, whatever newValue is.
            propertyXMLViewer.enableEdit();
        }
    }
            
    private void handleEdit()
    {
        // With dev mode off the action does nothing. With it on, selectedItem and the viewer's
        // property must both be set, because both are used below.
        if (CMToolsConfiguration.getConfig().isDevModeEnabled())
        {
            // Kept in a final local so the callback merges the response into the item the request
            // was built for, even if selectedItem changes meanwhile.
            final CMBrowserTreeItem owner = selectedItem;
            // The request carries a copy of the viewer's property, which is handed to the viewer's
            // setXML before it is added to the request.
            final CMProperty newProperty = new CMProperty(propertyXMLViewer.getProperty());
            propertyXMLViewer.setXML(newProperty);
            final SingleObjectUpdateRequest updateRequest = new SingleObjectUpdateRequest(selectedItem.getQueryPath(), selectedItem.getObjectClass());
            updateRequest.setCaption("Updating " + selectedItem.getSearchPath());
            updateRequest.addProperty(newProperty);
            
            // sendRequest returns before the response arrives; the outcome is handled in the
            // callback below.
            CMCommunicator.getInstance().sendRequest(updateRequest, new RequestCompletionCallback<SingleObjectUpdateRequest>()
                {
                    public void notifyCompletion(final SingleObjectUpdateRequest request, 
                                                CMToolsException e)
                    {
                    	
                    	// The response properties are applied only when the update succeeded.
                    	if (e != null)
                    	{
                    		// The message is read here so the queued runnable only needs the
                    		// string and not the exception.
                    		final String message = e.getMessage();
                    		runInGUIThread(new Runnable() {
                                public void run()
                                {
                                    MessageDialog.openError(getSite().getShell(), "Update Property", message);
                                }
                            });
                    		// Returning here means a failed update never changes the owner.
                    		return;
                    	}
                    	runInGUIThread(new Runnable() {
                            public void run() 
                            {
                            	handleReturn(request, owner);
                            }
                        });
                    }
                    
                    // The fatal flag is not used; both callback forms are handled the same way.
                    public void notifyCompletion(SingleObjectUpdateRequest request, CMToolsException e, boolean fatal)
                    {
                        notifyCompletion(request, e);
                    }
                });
                
            }
        }
        
        private void runInGUIThread(Runnable r)
        {
            // asyncExec queues the runnable on the display thread and returns without waiting for
            // it.
            getSite().getShell().getDisplay().asyncExec(r);
        }
        
        
        /**
         * Merges the returned values into the item the update was sent for. Both name and searchPath
         * changes notify the tree.
         */
        private void handleReturn(SingleObjectUpdateRequest req, CMBrowserTreeItem owner)
        {
        	CMProperty propertyFromResponse, propertyFromOwner;
        	
        	// Response properties the owner does not hold are skipped. Matching ones are updated
        	// only when the owner's value is null or differs. Unlike updatePropertyInUI in
        	// PropertiesTableView, no table row is refreshed here, and the tree is notified at
        	// once for each changed name or search path.
        	for (Iterator<CMProperty> responseProperties = req.getResponseProperties().iterator(); responseProperties.hasNext();)
            {
				propertyFromResponse = responseProperties.next();
				propertyFromOwner = owner.getProperty(propertyFromResponse.getName());
            
				if (propertyFromOwner == null)
				{
					//Property was not found on this item, skip it
					continue;
				}
				// Example: the owner holds "old" and the response holds "new", so the value and
				// XML are copied; if the name is defaultName or searchPath, the owner is updated
				// and the tree is notified.
				if (propertyFromOwner.getValue() == null || !propertyFromOwner.getValue().equals(propertyFromResponse.getValue()))
				{
					propertyFromOwner.setValue(propertyFromResponse.getValue());
					propertyFromOwner.setXML(propertyFromResponse.getXML());
					if (propertyFromResponse.getName().equals("defaultName"))
					{
						owner.setName(propertyFromResponse.getValue());
						CMBrowserPlugin.getDefault().getNameChangeHandler().notifyNameChange(owner);
					}
					else if (propertyFromResponse.getName().equals("searchPath"))
					{
						owner.setSearchPath(propertyFromResponse.getValue());
						CMBrowserPlugin.getDefault().getNameChangeHandler().notifyNameChange(owner);
					}
				}
            }
        	
        }
        
    }
