/*
 * Displays the configuration folder hierarchy as a single-selection Swing tree and keeps it in
 * step with the data layer. dataLoaded rebuilds the whole tree from a root folder, while insert,
 * delete and rename events patch single nodes in the DefaultTreeModel. Each tree node holds a
 * Folder as its user object, and selecting a node publishes that folder to the DataManager. The
 * root cannot be collapsed, F2 triggers the frame's rename action, and the row height is fitted to
 * the admin font and the tree icons.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgDataEvent;
import com.norbevia.crconfig.data.CnfgDataListener;
import com.norbevia.crconfig.data.CnfgNodeDeletedEvent;
import com.norbevia.crconfig.data.CnfgNodeDeletedListener;
import com.norbevia.crconfig.data.CnfgNodeInsertedEvent;
import com.norbevia.crconfig.data.CnfgNodeInsertedListener;
import com.norbevia.crconfig.data.CnfgNodeRenamedEvent;
import com.norbevia.crconfig.data.CnfgNodeRenamedListener;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.Folder;

import java.awt.FontMetrics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CnfgTree extends JTree implements CnfgDataListener,
                                               CnfgNodeInsertedListener,
                                               CnfgNodeDeletedListener,
                                               CnfgNodeRenamedListener,
                                               TreeSelectionListener,
                                               TreeWillExpandListener
{
    private CRConfigFrame m_frame;
    private Folder m_rootFolder;
 	private DefaultTreeModel m_treeModel;
    private DefaultMutableTreeNode m_treeRoot;

    protected static Folder m_hoverFolder = null;
    protected TreePath m_selectedTreePath;
    protected DefaultMutableTreeNode m_selectedNode;
 	
 	/**
 	* Expand the tree from the root down to the given depth;
 	* a negative depth expands all levels.
 	*/
 	public void expandJTree(int depth) {
	     // Expansion starts at row 0, which is the root.
	     expandJTreeNode(m_treeModel.getRoot(), 0, depth);
	 }
 
	 Folder getRootFolder() {
		 return m_rootFolder;
	 }

	 /**
	  * Expands node at row, then recurses into each child with depth-1. It returns the last row
	  * visited so the caller can continue below that subtree. A negative depth never reaches zero,
	  * so the whole tree opens, while depth 0 expands only the node itself.
	  */
	 public int expandJTreeNode(Object node, int row, int depth) {
	         
		 if (node == null  ||  m_treeModel.isLeaf(node)) {
			 return row;
		 }
         
		 expandRow(row);
         
	     if (depth == 0) {
	         return row;
	     }

	     int index = 0;
	     Object child;
	     // The loop stops when the visible rows run out or every child has been visited.
	     while ((row + 1) < getRowCount()  && index < m_treeModel.getChildCount(node)) {
	         row++;
	         child = m_treeModel.getChild(node, index);

	         if (child == null) {
	             return row;
	         }

	         // Look for the next valid DefaultMutableTreeNode.
	         TreePath path;
	         // Rows between siblings belong to the previous child's expanded subtree, so rows are
	         // skipped until one shows this child.
	         while ((path = getPathForRow(row)) != null &&
	                path.getLastPathComponent() != child) {
	             row++;
	         }

	         if (path == null) {
	              // If unable to recover (the path for some reason is
	              // null), return as we don't know what to expand.
	              return row;
	         }

	         row = expandJTreeNode(child, row, depth-1);
	         index++;
	     }

	     return row;
	 }
	 
 	public void buildTree(
 	    DefaultMutableTreeNode parentNode,
 	    Folder currentFolder)
    {
        DefaultMutableTreeNode n;
		// Only enabled, visible folders get nodes. A hidden folder's subfolders are skipped along
		// with it.
		for (int i = 0;i < currentFolder.getFolders().size();i++) {
            Folder f = (Folder) currentFolder.getFolders().get(i);
            if (!f.getDisabled() && f.getVisibility()) {
                n = new DefaultMutableTreeNode(f);
     		    // insertNodeInto appends the node and fires model events, so the view updates at
     		    // once.
     		    m_treeModel.insertNodeInto(n, parentNode, parentNode.getChildCount());
     		    if (0 < f.countFolders(true)) {
     			    buildTree(n, f);
     		    }
            }
		}	
     }

    public void fireRootChange() {
        m_treeModel.nodeChanged(m_treeRoot);
    }
    
 	/**
 	* Rebuild the constuct tree with the constructs from
 	* the RootFolder directory.
 	*/
 	public void dataLoaded(CnfgDataEvent e) {
 	    Folder rootFolder = (Folder)e.getSource();
 	    m_rootFolder = rootFolder;
 	    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) m_treeModel.getRoot();

 		rootNode.setUserObject(rootFolder);

 	    // Old children are removed and the model reloaded first, so the rebuild does not duplicate
 	    // nodes.
 	    if (rootNode.getChildCount() > 0) {
 	    	rootNode.removeAllChildren();
 	    	m_treeModel.reload();
 	    }

 	    // rebuild construct tree
 	    buildTree(m_treeRoot, rootFolder);

 		// expand all levels
 		expandJTree(-1);
 		
 	    // select root node
 	    setSelectionRow(0);
 	}

 	/**
 	* When the parent folder has a new constuct, update the tree.
 	*/
 	public void nodeInserted(CnfgNodeInsertedEvent e) {
 	    // The event source is the inserted folder and its argument is the parent tree node. The
 	    // new node is appended, its subfolders are built beneath it, and then it is selected.
 	    Folder changedFolder = (Folder)e.getSource();
 	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getArg();
 	    DefaultMutableTreeNode n;
 		n = new DefaultMutableTreeNode(changedFolder);
 		m_treeModel.insertNodeInto(n, node, node.getChildCount());

 		if (0 < changedFolder.countFolders(true)) {
 			buildTree(n, changedFolder);
 		}

 		setSelectionPath(new TreePath(n.getPath()));
 	}

 	/**
 	* Update the tree or parent folder tree when a constuct is deleted.
 	*/
 	public void nodeDeleted(CnfgNodeDeletedEvent e) {
 	    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)e.getArg();
 	    if(treeNode == null) {
 	        return;
 	    }
 	    TreeNode parentNode = treeNode.getParent();
 	    if(parentNode != null) {
         // Selection moves to the parent, or to the root, before removal, so it never points at a
         // removed node.
         setSelectionPath(new TreePath(((DefaultMutableTreeNode)parentNode).getPath()) );
 	    } else {
 	    	setSelectionPath(new TreePath(m_treeRoot));
 	    }
        m_treeModel.removeNodeFromParent(treeNode);
 	}

 	/**
 	* Rename the tree node when a node is renamed.
 	*/
 	public void nodeRenamed(CnfgNodeRenamedEvent e) {
 	    // nodeChanged makes the tree re-render this node so the new name shows.
 	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getArg();
        m_treeModel.nodeChanged(node);	    
 	}
 	
 	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
 	{
 	   TreePath tp = event.getPath();
 	   DefaultMutableTreeNode nodeToCollapse = (DefaultMutableTreeNode)tp.getLastPathComponent();
 	   // Vetoing the collapse keeps the root expanded at all times.
 	   if (nodeToCollapse.isRoot()) {
 	       throw new ExpandVetoException(event);
 	   }
 	}
 	
    public void treeWillExpand(TreeExpansionEvent event) {}
 	
 	public CnfgTree(CRConfigFrame frame) {
 		super();
 		m_frame = frame;
 		// Placeholder root folder, used until dataLoaded replaces the root's user object.
 		Folder tempRoot = new Folder(CnfgResource.getMessage("Label.cnfgTreeRoot"));
 		m_treeRoot = new DefaultMutableTreeNode(tempRoot);
 		m_treeModel = new DefaultTreeModel(m_treeRoot);
 		getSelectionModel().setSelectionMode(
 			TreeSelectionModel.SINGLE_TREE_SELECTION);
 		setModel(m_treeModel);
 		// setCnfgTreeHeight reads the frame's graphics, so the frame must already be displayable
 		// when the tree is built. getGraphics returns null otherwise.
 		setCnfgTreeHeight();
 		expandRow(0);
 		addTreeSelectionListener(this);
 		addTreeWillExpandListener(this);
        setCellRenderer(new RenderTreeNode());
        putClientProperty("JTree.lineStyle", "Angled");
 		// The popup and hover listener is attached only when the frame supplies a popup menu.
 		if (m_frame.treePopupMenu != null) {
             TreePopupListener tempListener = new TreePopupListener(m_frame.treePopupMenu, m_frame);
             addMouseListener(tempListener);
             addMouseMotionListener(tempListener);
 		}     
 		final CRConfigFrame cParent_final = m_frame;
 		addKeyListener(new KeyAdapter() {
 		    public void keyPressed(KeyEvent e)
 		    {
 		        // F2 renames only while the frame reports the rename action as enabled.
 		        if (e.getKeyCode() == KeyEvent.VK_F2)
 		        {
 		            if (cParent_final.isActionRenameEnabled())
 		            {
 		                cParent_final.action_Rename();
 		            }
 		        }
 		    }
 		});
 	}
 	
 	
    public void setCnfgTreeHeight() {
        int textHeight=0;
        int imageHeight=0;
        int rowHeight=0;
        Icon treeIcon;
        // GET FONT HEIGHT
        FontMetrics fm = m_frame.getGraphics().getFontMetrics(CRConfigFrame.getAdminFont());
        Rectangle2D recBounds = fm.getMaxCharBounds(m_frame.getGraphics());
        textHeight = (int) recBounds.getHeight();
        // Maximum character bounds can come out smaller than the font size, in which case the size
        // is used.
        if (textHeight < CRConfigFrame.getAdminFont().getSize()) {
            textHeight = CRConfigFrame.getAdminFont().getSize();
        }
        
        // GET IMAGE HEIGHT
        treeIcon = CnfgImageLoader.loadIcon("icon_computer.gif");
        imageHeight = treeIcon.getIconHeight();
        treeIcon = CnfgImageLoader.loadIcon("icon_group.gif");

        // imageHeight ends up as the height of the tallest of the four tree icons.
        if (imageHeight < treeIcon.getIconHeight()) {
            imageHeight = treeIcon.getIconHeight();
        }
        treeIcon = CnfgImageLoader.loadIcon("icon_component.gif");
        if (imageHeight < treeIcon.getIconHeight()) {
            imageHeight = treeIcon.getIconHeight();
        }
        treeIcon = CnfgImageLoader.loadIcon("icon_resource.gif");
        
        if (imageHeight < treeIcon.getIconHeight()) {
            imageHeight = treeIcon.getIconHeight();
        }
        
        // CHECK HEIGHT IS LARGE ENOUGH FOR IMAGE AND TEXT
        if (textHeight >= imageHeight) {
            rowHeight = textHeight + 1;
        } else {
            rowHeight = imageHeight + 1;
        }
        setRowHeight(rowHeight);
    }
 	
 	public void valueChanged(TreeSelectionEvent event) {

 	    m_selectedTreePath = event.getNewLeadSelectionPath();

 	    // A null lead path, as when the selection is cleared, leaves the DataManager's current
 	    // selection unchanged.
 	    if (m_selectedTreePath == null) {
 	        return;
 	    }

 		DefaultMutableTreeNode m_selectedNode = (DefaultMutableTreeNode) m_selectedTreePath.getLastPathComponent();

 		Folder f = (Folder) m_selectedNode.getUserObject();
 		// The selected node's Folder becomes the application's current selection.
 		DataManager.getInstance().setCurrentSelection(f);
 	}
}
