/*
 * Handles mouse input on the folder tree. It tracks the folder under the cursor in the static
 * CnfgTree.m_hoverFolder field and repaints the tree when that folder changes. It opens a popup
 * menu on the clicked node after selecting it and focusing the tree. As with the table listener,
 * the popup trigger is recorded on press and checked again on release.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Folder;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class TreePopupListener
	implements MouseListener, MouseMotionListener
{
	private JPopupMenu m_popup;
	private CRConfigFrame m_parent;
	/**
	 * This records whether the last press was a popup trigger. The release handler checks it as
	 * well as the release event itself.
	 */
	private boolean m_isPopup;

	public TreePopupListener(JPopupMenu popup, CRConfigFrame parent)
	{
		m_popup = popup;
		m_parent = parent;
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e)
	{
		Object o = e.getSource();
		if (o.getClass() == CnfgTree.class)
		{
			CnfgTree tree = (CnfgTree) o;
			tree.grabFocus();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e)
	{
		m_isPopup = e.isPopupTrigger();
		Object o = e.getSource();
		if (o.getClass() == CnfgTree.class)
		{
			CnfgTree tree = (CnfgTree) o;
			TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			if (path != null)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				((DefaultTreeModel) tree.getModel()).nodeChanged(node);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger() || m_isPopup)
		{
			Object o = e.getSource();
			if (o.getClass() == CnfgTree.class)
			{
				CnfgTree tree = (CnfgTree) o;
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (path != null)
				{
					// Focus is taken before the selection changes, so focus listeners run before
					// selection listeners see the new path.
					if (!tree.hasFocus())
					{
						tree.grabFocus();
					}
					tree.setSelectionPath(path);
					Point p1 = m_parent.getLocationOnScreen();
					Point p2 = m_parent.cCnfgTree.getLocationOnScreen();
					// The offset is computed from the frame's cCnfgTree on screen, not from the
					// event source. Event coordinates are then added to place the menu relative to
					// the frame.
					m_popup.show(m_parent, (p2.x - p1.x) + e.getX(), (p2.y - p1.y) + e.getY());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e)
	{}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e)
	{
		// The source is cast to CnfgTree without a class check. The tree repaints only when a
		// hover was actually cleared.
		if (CnfgTree.m_hoverFolder != null)
		{
			Object o = e.getSource();
			CnfgTree.m_hoverFolder = null;
			CnfgTree tree = (CnfgTree) o;
			tree.repaint();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e)
	{}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e)
	{
		Object o = e.getSource();
		if (o.getClass() == CnfgTree.class)
		{
			CnfgTree tree = (CnfgTree) o;
			TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			if (path != null)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				Folder folder = (Folder) node.getUserObject();
				// The folder is compared by reference, so the tree repaints only when the cursor
				// moves onto a different folder object, not on every movement within the same row.
				if (CnfgTree.m_hoverFolder == null || CnfgTree.m_hoverFolder != folder)
				{
					CnfgTree.m_hoverFolder = folder;
					tree.repaint();
				}
			}
			else if (CnfgTree.m_hoverFolder != null)
			{
				CnfgTree.m_hoverFolder = null;
				tree.repaint();
			}
		}
	}
}
