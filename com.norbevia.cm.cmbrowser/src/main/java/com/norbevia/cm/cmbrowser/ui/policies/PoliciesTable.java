/*
 * Shows a list of policies in a seven-column JFace table: the security object's search path and
 * class as text, then one icon per permission telling whether it is granted or denied. setInput
 * hands a Policies object to the viewer. The content provider expands it into its Policy rows, and
 * the label provider fills each cell by column index. A double-click passes the selected Policy to
 * every registered PoliciesTableListener. A mouse-down handler records the clicked column and the
 * row's policy, which callers read back through getIndex and getSelected.
 */
package com.norbevia.cm.cmbrowser.ui.policies;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;
import com.norbevia.cm.cmbrowser.data.Policies;
import com.norbevia.cm.cmbrowser.data.Policies.Permission;
import com.norbevia.cm.cmbrowser.data.Policies.Policy;
import com.norbevia.cm.cmbrowser.data.Policies.PolicyAccessEnum;

import java.util.ArrayList;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * @brief PoliciesTable shows Policies on System Object 
 *  
 */
public class PoliciesTable 
{
	/**
	 * Column indexes shared by both providers and the mouse handler; they must match the order in
	 * which the constructor creates the columns, from Security Object at 0 to SetPolicy at 6.
	 */
	public static final int COL_NAME = 0;
	public static final int COL_OBJECTCLASS = 1;
	public static final int COL_READ = 2;
	public static final int COL_WRITE = 3;
	public static final int COL_EXECUTE = 4;
	public static final int COL_TRAVERSE = 5;
	public static final int COL_SETPOLICY = 6;

	
	/**
	 * A Policies input yields the array of its Policy entries, one row each; any other input
	 * returns null.
	 */
	private class PolicyContentProvider implements IStructuredContentProvider 
	{
		public Object[] getElements(Object inputElement) 
		{
			if(inputElement instanceof Policies)
			{
				return ((Policies)inputElement).getPolicies().toArray();
			}
			else
			{
				return null;
			}
		}
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}
	

	/**
	 * Columns 0 and 1 get text and no image, columns 2 to 6 get an icon and no text, and any other
	 * case gets null, which leaves that part of the cell empty.
	 */
	private class PolicyLabelProvider extends LabelProvider implements ITableLabelProvider 
	{
		public Image getColumnImage(Object element, int columnIndex)
		{
			if(element instanceof Policy)
			{
				Policy p = (Policy)element;
				switch(columnIndex)
				{
				case COL_READ:
					return accessToImage(p.getAccess(Permission.read), "read");
				case COL_WRITE:
					return accessToImage(p.getAccess(Permission.write), "write");
				case COL_EXECUTE:
					return accessToImage(p.getAccess(Permission.execute), "execute");
				case COL_TRAVERSE:
					return accessToImage(p.getAccess(Permission.traverse), "traverse");
				case COL_SETPOLICY:
					return accessToImage(p.getAccess(Permission.setPolicy), "setPolicy");
				default:
					return null;
				}
			}
			return null;
		}


		/**
		 * Builds the registry key from the permission name and the access value, so read with
		 * grant looks up "readGrant" and setPolicy with deny looks up "setPolicyDeny"; any other
		 * access value shows no icon.
		 */
		private Image accessToImage(PolicyAccessEnum access, String permissionName) 
		{
			if(access.equals(PolicyAccessEnum.grant))
				return imageRegistry.get(permissionName+"Grant");
			if(access.equals(PolicyAccessEnum.deny))
				return imageRegistry.get(permissionName+"Deny");
			return null;
		}


		public String getColumnText(Object element, int columnIndex) 
		{
			if(element instanceof Policy)
			{
				Policy p = (Policy)element;
					switch(columnIndex)
					{
					case COL_NAME:
						return p.getSecurityObjectSearchPath();
					case COL_OBJECTCLASS:
						return p.getSecurityObjectClass();
					default:
						return null;
					}
			}
			else
			{
				return null;
			}
		}
	}
	

	private ImageRegistry imageRegistry;
	private TableViewer table;
	private IDoubleClickListener editOnDoubleClickListener;
	private ArrayList<PoliciesTableListener> listeners;
	/**
	 * Column and row policy of the last mouse-down that hit a row; they start as 0 and null, and a
	 * click below the rows leaves both unchanged.
	 */
	private int colIndex;
	private Policy selectedP;

	
	public PoliciesTable(Composite parent)
	{
		imageRegistry = CMBrowserPlugin.getDefault().getImageRegistry();
		Composite holder = new Composite(parent, SWT.NONE);
		// The holder exists because TableColumnLayout must be the layout of the table's parent
		// composite; GridData makes the holder fill its cell in the caller's grid layout.
		holder.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		table = new TableViewer(holder, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setContentProvider(new PolicyContentProvider());
		table.setLabelProvider(new PolicyLabelProvider());	

		TableColumnLayout layout = new TableColumnLayout();
		holder.setLayout(layout);
		
		TableColumn nameColumn = new TableColumn(table.getTable(), SWT.LEFT);		
		nameColumn.setText("Security Object");
		
		TableColumn objectClassColumn = new TableColumn(table.getTable(), SWT.LEFT);		
		objectClassColumn.setText("ObjectClass");

		TableColumn readColumn = new TableColumn(table.getTable(), SWT.LEFT);		
		readColumn.setText("Read");
		
		TableColumn writeColumn = new TableColumn(table.getTable(), SWT.LEFT);		
		writeColumn.setText("Write");

		TableColumn executeColumn = new TableColumn(table.getTable(), SWT.LEFT);		
		executeColumn.setText("Execute");

		TableColumn traverseColumn = new TableColumn(table.getTable(), SWT.LEFT);		
		traverseColumn.setText("Traverse");

		TableColumn setPolicyColumn = new TableColumn(table.getTable(), SWT.LEFT);
		setPolicyColumn.setText("SetPolicy");

		// Weights are relative shares of the width: they sum to 120, so the name column gets
		// 50/120, about 42 percent, and each permission column about 8 percent.
		layout.setColumnData(nameColumn, new ColumnWeightData(50));
		layout.setColumnData(objectClassColumn, new ColumnWeightData(20));
		layout.setColumnData(readColumn, new ColumnWeightData(10));
		layout.setColumnData(writeColumn, new ColumnWeightData(10));
		layout.setColumnData(executeColumn, new ColumnWeightData(10));
		layout.setColumnData(traverseColumn, new ColumnWeightData(10));
		layout.setColumnData(setPolicyColumn, new ColumnWeightData(10));
		
		table.getTable().setHeaderVisible(true);
		table.getTable().setLinesVisible(true);
	
		//Edit on Double Click
		editOnDoubleClickListener = new IDoubleClickListener()
		{
			@Override
			public void doubleClick(DoubleClickEvent event) 
			{
				// Reads the viewer's current selection; an empty selection gives null and nothing
				// is fired.
				Policy selected = null;
				IStructuredSelection s = (IStructuredSelection)table.getSelection();
				selected =  (Policy)s.getFirstElement();
				
				if(selected != null)
				{
					fireEditProperty(selected);
				}
			}
		};
	    table.addDoubleClickListener(editOnDoubleClickListener);
	    
	    listeners = new ArrayList<PoliciesTableListener>();
	    
	    //Remember the column index and the selected policy of the clicked cell
	  	table.getTable().addListener(SWT.MouseDown, new org.eclipse.swt.widgets.Listener() 
	  	{ 
	  		public void handleEvent(org.eclipse.swt.widgets.Event event) 
	  		{
	  			Point p = new Point(event.x, event.y);
	  			TableItem item = table.getTable().getItem(p);
	  			if (item != null) 
	  			{
	  				// Tests the click point against each of the seven cell bounds; a point on no
	  				// cell keeps the previous colIndex while selectedP still takes the row's
	  				// policy.
	  				for (int i = 0; i < 7; i++) 
	  				{
	  					Rectangle rect = item.getBounds(i);
	  					if (rect.contains(p)) 
	  					{
	  						colIndex = i;
	  					}
	  				}
	  			// The selected policy is read from the clicked item, so it matches the row of
	  			// the clicked cell.
	  			selectedP = (Policy)item.getData();		
	  			}	
	  		}
	  	});   
	}
	
	/**
	 * Calls the listeners in the order they were added, each with the same Policy.
	 */
	protected void fireEditProperty(Policy selected) 
	{
		for(PoliciesTableListener listener: listeners)
		{
			listener.editPolicy(selected);
		}	
	}

	public void setInput(Policies policies)
	{
		table.setInput(policies);		
	}

	public void setFocus() 
	{
		table.getTable().setFocus();
	}
	
	public void addPolicyTableListener(PoliciesTableListener listener)
	{
	    listeners.add(listener);
	}

	/**
	 * Returns the column of the last clicked cell, one of the COL_ constants, so a caller can tell
	 * which permission was clicked.
	 */
	public int getIndex() 
	{
		return colIndex;
	}

	/**
	 * Returns the Policy of the row under the last mouse-down, which can differ from the viewer's
	 * selection after keyboard navigation.
	 */
	public Policy getSelected() 
	{
		return selectedP;
	}
	public void enable(Boolean val)
	{
		table.getTable().setEnabled(val);
	}
}
