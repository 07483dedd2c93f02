/*
 * Shows and edits the security policies of whichever CMBrowserTreeItem is selected in the content
 * tree view, with a checkbox for whether policies are acquired and a toolbar for refresh, add,
 * delete and save. A selection change reuses policies already cached on the item, or sends a
 * PoliciesQuery whose answer is stored on the item and shown in the table if that item is still
 * selected. Add, delete, acquire toggling and clicks on access cells change only the item's
 * in-memory Policies. Save turns those policies into XML, sends them in a single update request
 * and then queries the server again, so the table shows what the server stored.
 */
package com.norbevia.cm.cmbrowser.views;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.data.Policies;
import com.norbevia.cm.cmbrowser.data.Policies.Permission;
import com.norbevia.cm.cmbrowser.data.Policies.Policy;
import com.norbevia.cm.cmbrowser.data.Policies.PolicyAccessEnum;
import com.norbevia.cm.cmbrowser.request.PoliciesQuery;
import com.norbevia.cm.cmbrowser.ui.policies.PoliciesTable;
import com.norbevia.cm.cmbrowser.ui.policies.PoliciesTableListener;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionAdaptor;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.data.CMProperty;
import com.norbevia.cm.cmtools.core.dialogs.CMUserLookupDialog;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.SingleObjectUpdateRequest;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * Must be created through createPartControl before any handler runs, since every handler uses the
 * table, the actions and the checkbox built there.
 */
public class PoliciesView extends ViewPart {

	public static final String VIEW_ID = "com.norbevia.cm.cmbrowser.views.PoliciesView";
	
	private PoliciesTable table;
	private ISelectionService selectionService;
	private ISelectionListener listener;
	private Button acquiredButton;
	/**
	 * Mirrors the acquired flag of the policies being shown; it is set by setPolicies and by the
	 * checkbox, and every edit path checks it before changing anything.
	 */
	private Boolean acquire;
	/**
	 * Null whenever the latest selection is empty or is not a tree item; every toolbar action and
	 * the checkbox do nothing in that case.
	 */
	private CMBrowserTreeItem currentItem;
	
	private Action refreshAction;
	private Action addPolicy;
	private Action deletePolicy;
	private Action savePolicy;

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		//The entire control is made up of 2 parts. The first part is comprised of the acquired
		//button at the top. The second part is the table.
		parent.setLayout(new GridLayout(1, false));
		
		//Create and layout the composite for the acquired button
		Composite acquiredComposite = new Composite(parent, SWT.NONE);
		acquiredComposite.setLayout(new GridLayout(2, false));
		acquiredButton = new Button(acquiredComposite, SWT.CHECK);
		// The checkbox only changes the item's policies when an item is selected.
		acquiredButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent arg0) {
				widgetSelected(arg0);
			}

			public void widgetSelected(SelectionEvent arg0) {
				if (currentItem != null) {
					handleInherit();
				}
			}
			
		});
		Label acquiredCaption = new Label(acquiredComposite, SWT.NONE);
		acquiredCaption.setText("Policies are acquired from an ancestor");
		
		//Create the table for the policies data
		table = new PoliciesTable(parent);
		
		// Actions must exist before the selection listener fires, because handleSelection enables
		// and disables them.
		makeActions();
		contributeToActionBars();
		
		selectionService = this.getSite().getWorkbenchWindow().getSelectionService();

		registerSelectionListener();
		
		//Attempt to call the selection provider and get whatever is currently selected
		handleInitialSelection();
		
		//Add a listener for edit events
		table.addPolicyTableListener(new PoliciesTableListener() {

			public void editPolicy(Policy p) {
				handleEdit(p);
			}
			
		});
	}
	
	/**
	 * Each action does nothing while no item is selected; only delete relies on the table's
	 * current row.
	 */
	private void makeActions() {
		refreshAction = new Action() {
			public void run() {
				if (currentItem != null) {
					queryForPolicies(currentItem);
				}
			}
		};
		refreshAction.setImageDescriptor(CMBrowserPlugin.getImageDescriptor("icons/refresh.png"));
		refreshAction.setText("Refresh");
		refreshAction.setToolTipText("Refresh from CM");
		
		addPolicy = new Action() {

			public void run() {
				if (currentItem != null) {
					handleAdd();
				}
			}
			
		};
		addPolicy.setImageDescriptor(CMBrowserPlugin.getImageDescriptor("icons/add.png"));
		addPolicy.setText("Add Policy");
		addPolicy.setToolTipText("Add Policy");
		
		deletePolicy = new Action() {

			public void run() {
				if (currentItem != null) {
					handleDelete();
				}
			}
			
		};
		deletePolicy.setImageDescriptor(CMBrowserPlugin.getImageDescriptor("icons/delete.gif"));
		deletePolicy.setText("Delete Policy");
		deletePolicy.setToolTipText("Delete Policy");
		
		savePolicy = new Action() {

			public void run() {
				if (currentItem != null) {
					handleSave();
				}
			}
			
		};
		savePolicy.setImageDescriptor(CMBrowserPlugin.getImageDescriptor("icons/save.gif"));
		savePolicy.setText("Save Policy");
		savePolicy.setToolTipText("Save Policy");
	}
	
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshAction);
		manager.add(addPolicy);
		manager.add(deletePolicy);
		manager.add(savePolicy);
	}
	
	private void handleInitialSelection() {
		ISelection selection = selectionService.getSelection();
		if (selection != null) {
			handleSelection(selection);
		}
	}
	
	private void registerSelectionListener() {
		
		// handleSelection replaces currentItem on every event, even one that holds no tree item.
		listener = new ISelectionListener() {

			public void selectionChanged(IWorkbenchPart part, ISelection selection) {
				handleSelection(selection);
			}
			
		};
		// Only selections made in the part with this id reach the view; dispose removes the
		// listener with the same id.
		selectionService.addSelectionListener("com.norbevia.cm.cmbrowser.views.ContentTreeView", listener);
	}
	
	private void handleSelection(ISelection selection) {
		currentItem = null;
		// A selection that is empty, not structured or not a tree item leaves currentItem null and
		// leaves the controls as they were.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			IStructuredSelection structuredSelection = (IStructuredSelection)selection;
			Object obj = structuredSelection.getFirstElement();
			if (obj instanceof CMBrowserTreeItem) {
				currentItem = (CMBrowserTreeItem)obj;
				Policies policies = currentItem.getPolicies();
				if (policies != null) {
					// Everything is enabled first, then the table, add and delete are switched off
					// again when the policies are acquired, which leaves save and the checkbox
					// usable.
					toggleAllControls(true);
					setPolicies(policies);
					toggleBaseControls(!acquire);
				}
				else {
					// Nothing can be edited, added, deleted or saved until the query answers.
					toggleAllControls(false);
					queryForPolicies(currentItem);
				}
			}
		}
	}
	
	private void queryForPolicies(final CMBrowserTreeItem item) {
		PoliciesQuery query = new PoliciesQuery(item.getQueryPath());
		// The completion callbacks run outside the UI thread; the success path moves its work onto
		// the display thread with asyncExec before touching any widget.
		CMCommunicator.getInstance().sendRequest(query, new RequestCompletionAdaptor<PoliciesQuery>() {

			@Override
			public void requestFailure(PoliciesQuery request, CMToolsException exception) {
				// The failure message reports the exception text; the item keeps no policies, so
				// the next selection of it queries again.
				showError("Error", new StringBuilder("Error retrieving policies.\n").append(exception.getMessage()).toString());
			}

			@Override
			public void requestSuccessful(final PoliciesQuery request) {
				getSite().getShell().getDisplay().asyncExec(new Runnable() {

					public void run() {
						Policies policies = request.getPolicies();
						// If the server returns no policies and they are not acquired, this is
						// shown as no access. A single "Access Denied" row is created and marked
						// as acquired so it cannot be edited, and every control, including save
						// and the acquired checkbox, is disabled. That row is not stored on the
						// item, so selecting the item again queries the server.
						boolean denied = policies.getPolicies().isEmpty() && !policies.isAcquired();
						if (denied) {
							Policy p = new Policy("Access Denied", "");
							policies = new Policies(false);
							policies.setAcquired(true);
							policies.addPolicy(p);
						}
						else {
							item.setPolicies(policies);
						}
						// The view is only updated if the item is still the selected one.
						if (item == currentItem) {
							setPolicies(policies);
							toggleAllControls(!denied);
							toggleBaseControls(!acquire);
						}
					}
					
				});
			}
			
		});
	}
	
	/**
	 * The acquire field is updated here, so any toggleBaseControls(!acquire) must come after this
	 * call.
	 */
	private void setPolicies(Policies policies) {
		acquiredButton.setSelection(policies.isAcquired());
		acquire = policies.isAcquired();
		table.setInput(policies);
	}
	
	private void showError(String title, String message) {
		StatusFactory.showBlockingErrorStatus("com.norbevia.cm.cmbrowser", title, message);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		table.setFocus();
	}
	
	public void dispose() {
		super.dispose();
		selectionService.removeSelectionListener("com.norbevia.cm.cmbrowser.views.ContentTreeView", listener);
	}
	
	/**
	 * Each click cycles one permission of the clicked policy in place; acquired policies and the
	 * first two columns are ignored.
	 */
	private void handleEdit(Policy policy) {
		if (acquire == false) {
			int colIndex = table.getIndex();
			// Columns 2 to 6 map to read, write, execute, traverse and setPolicy, so a click in
			// column 3 changes write, for example from grant to deny.
			if (colIndex >= 2) {
				Policy p = policy;
				Permission[] plist = {Permission.read, Permission.write, Permission.execute, Permission.traverse, Permission.setPolicy};
				
				p.setAccess(plist[colIndex - 2], getNextEnum(policy, plist[colIndex - 2]));
				// The table is given the item's policies again so the changed cell is redrawn.
				setPolicies(currentItem.getPolicies());
			}
		}
	}
	
	/**
	 * Builds one policy item element for the update request: a securityObject with the policy's
	 * search path, and a permissions array listing only permissions that are granted or denied.
	 */
	private String genPolicyXML(Policy p) {
		
		ArrayList<String> pValues = new ArrayList<String>();
		ArrayList<String> pNames = new ArrayList<String>();
		ArrayList<PolicyAccessEnum> vals = new ArrayList<PolicyAccessEnum>();
		vals.add(p.getAccess(Permission.read));
		vals.add(p.getAccess(Permission.write));
		vals.add(p.getAccess(Permission.execute));
		vals.add(p.getAccess(Permission.traverse));
		vals.add(p.getAccess(Permission.setPolicy));
		pNames.add("read");
		pNames.add("write");
		pNames.add("execute");
		pNames.add("traverse");
		pNames.add("setPolicy");
		// Each access maps to "grant", "deny" or "empty", in the same order as pNames, so index i
		// pairs a name with its value.
		for (PolicyAccessEnum val : vals) {
			if (val == PolicyAccessEnum.grant) {
				pValues.add("grant");
			}
			else if (val == PolicyAccessEnum.deny) {
				pValues.add("deny");
			}
			else {
				pValues.add("empty");
			}
		}
		
		//Create the document
		Document doc = DocumentHelper.createDocument();
		Element rItem = doc.addElement("item").addAttribute("xsi:type", "bus:policy");
		
		//Build the securityObject element with the search path attached
		Element sObj = rItem.addElement("securityObject").addAttribute("xsi:type", "bus:role");
		Element sPath = sObj.addElement("searchPath").addAttribute("xsi:type", "bus:stringProp");
		sPath.addElement("value").addAttribute("xsi:type", "xsd:string").addAttribute("xml:space", "preserve").addText(p.getSecurityObjectSearchPath());
		
		//Build the permissions section
		Element permissions = rItem.addElement("permissions").addAttribute("xsi:type", "SOAP-ENC:Array");
		int i = 0;
		// n counts the permissions written out; with read granted, write denied and the rest
		// empty, two items are added and arrayType becomes "bus:permission[2]".
		int n = 0;
		for (String pName : pNames) {
			if (!pValues.get(i).contains("empty")) {
				n++;
				Element read = permissions.addElement("item").addAttribute("xsi:type", "bus:permission");
				read.addElement("name").addAttribute("xsi:type", "xsd:string").addAttribute("xml:space", "preserve").addText(pName);
				read.addElement("access").addAttribute("xsi:type", "bus:accessEnum").addText(pValues.get(i));
			}
			i++;
		}
		permissions.addAttribute("SOAP-ENC:arrayType", new StringBuilder("bus:permission[").append(n).append("]").toString());
		return rItem.asXML();
	}
	
	/**
	 * Runs the runnable later on the display thread without waiting for it.
	 */
	private void runInGUIThread(Runnable r) {
		getSite().getShell().getDisplay().asyncExec(r);
	}
	
	private void handleAdd() {
		if (acquire == false) {
			CMUserLookupDialog dialog = new CMUserLookupDialog(getSite().getShell(), "Add User...");
			if (dialog.open() == Window.OK) {
				String id = dialog.getCAMID();
				// An empty id adds nothing; otherwise the new policy starts with every permission
				// at whatever the Policy constructor sets.
				if (!id.isEmpty()) {
					Policy newPolicy = new Policy(id, "role");
					currentItem.getPolicies().addPolicy(newPolicy);
					setPolicies(currentItem.getPolicies());
				}
			}
		}
	}
	
	private void handleDelete() {
		if (acquire == false) {
			// Removes the row currently selected in the table from the item's policies and shows
			// the result.
			currentItem.getPolicies().removePolicy(table.getSelected());
			setPolicies(currentItem.getPolicies());
		}
	}
	
	/**
	 * Save is not blocked by the acquired flag; for acquired policies it sends the property with
	 * an empty value instead of the copied entries.
	 */
	private void handleSave() {
		SingleObjectUpdateRequest updateRequest = new SingleObjectUpdateRequest(currentItem.getQueryPath(), currentItem.getObjectClass());
		updateRequest.setCaption(new StringBuilder("Updating ").append(currentItem.getSearchPath()).toString());
		
		//Update the property starting with no value
		String s = "";
		
		//If we aren't acquired then create a new value based on all the policies
		if (!acquire) {
			StringBuilder builder = new StringBuilder();
			for (Policy p : currentItem.getPolicies().getPolicies()) {
				// The policy elements are joined with no separator into one string, which becomes
				// the value of the complex "policies" property.
				builder.append(genPolicyXML(p));
			}
			s = builder.toString();
		}
		
		CMProperty property = new CMProperty("policies", s, "cm:policyArrayProp", "SOAP-ENC:Array", null);
		property.setComplex(true);
		updateRequest.addProperty(property);
		// Both completion paths go to the display thread; success queries again for whatever item
		// is current when the runnable runs, not necessarily the one saved.
		CMCommunicator.getInstance().sendRequest(updateRequest, new RequestCompletionCallback<SingleObjectUpdateRequest>() {

			public void notifyCompletion(SingleObjectUpdateRequest request, final CMToolsException e) {
				if (e != null) {
					runInGUIThread(new Runnable() {
						public void run() {
							showError("CMBrowser", e.getMessage());
						}
					});
				} 
				else {
					runInGUIThread(new Runnable() {
						public void run() {
							queryForPolicies(currentItem);
						}
					});
				}
			}

			// The fatal flag is ignored, so this form of notification is handled in the same way
			// as the two-argument one.
			public void notifyCompletion(SingleObjectUpdateRequest request, final CMToolsException e, boolean fatal) {
				notifyCompletion(request, e);
			}

		});
	}
	
	/**
	 * Returns the access one step further along the cycle empty, grant, deny, empty; any other
	 * value also goes to empty.
	 */
	PolicyAccessEnum getNextEnum(Policy p, Permission perm) {
		switch (p.getAccess(perm)) {
		case empty:
			return PolicyAccessEnum.grant;
		case grant:
			return PolicyAccessEnum.deny;
		case deny:
			return PolicyAccessEnum.empty;
		default:
			return PolicyAccessEnum.empty;
		}
	}
	
	/**
	 * Reads the checkbox; when checked, the item's policies are replaced by acquired copies of the
	 * parent's, and when cleared, the current entries are kept but marked as not acquired so they
	 * become editable.
	 */
	private void handleInherit() {
		//if acquire == true then clear the table and reset to the current acquired nodes
		acquire = acquiredButton.getSelection();
		if (acquire == true) {
			// Without a parent or its loaded policies the table stays empty until the next query.
			CMBrowserTreeItem parent = currentItem.getParent();
			Policies p = new Policies(true);
			// The item gets copies of the parent's policies, so editing or flagging them leaves the
			// parent's own policies as they are.
			if (parent != null && parent.getPolicies() != null) {
				for (Policy parentPolicy : parent.getPolicies().getPolicies()) {
					// Copying every Permission value keeps the full access set of each parent
					// policy.
					Policy policy = new Policy(parentPolicy.getSecurityObjectSearchPath(), parentPolicy.getSecurityObjectClass());
					for (Permission permission : Permission.values()) {
						policy.setAccess(permission, parentPolicy.getAccess(permission));
					}
					p.addPolicy(policy);
				}
			}
			p.setAcquired(acquire);
			currentItem.setPolicies(p);
			setPolicies(p);
		}
		// After unchecking, the entries shown are the ones last held by the item, which may be
		// copies taken from the parent.
		currentItem.getPolicies().setAcquired(acquire);
		// Save and the checkbox stay enabled either way, so the acquired state can still be saved
		// or switched back.
		toggleBaseControls(!acquire);
	}
	
	/**
	 * Switches only the table, add and delete; it does nothing if the table has not been created
	 * yet.
	 */
	private void toggleBaseControls(Boolean val) {
		if (table != null) {
			table.enable(val);
			addPolicy.setEnabled(val);
			deletePolicy.setEnabled(val);
		}
	}
	
	/**
	 * Also switches save and the acquired checkbox, which handleSelection and the query result use
	 * to lock the whole view while policies are loading or access is denied.
	 */
	private void toggleAllControls(Boolean val) {
		if (table != null) {
			table.enable(val);
			addPolicy.setEnabled(val);
			deletePolicy.setEnabled(val);
			savePolicy.setEnabled(val);
			acquiredButton.setEnabled(val);
		}
	}
}
