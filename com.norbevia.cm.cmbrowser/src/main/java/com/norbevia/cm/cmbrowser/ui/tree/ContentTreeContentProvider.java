/*
 * Feeds the viewer from CMBrowserTreeItem nodes: the input item is stored as root, its children
 * become the top-level rows, and each deeper level is read from an item's own children and parent
 * links. Any element that is not a CMBrowserTreeItem is treated as a leaf with no parent.
 */
package com.norbevia.cm.cmbrowser.ui.tree;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ContentTreeContentProvider implements IStructuredContentProvider,
		ITreeContentProvider {

	private CMBrowserTreeItem root;

	/*
	 * Set the root of the tree
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface
	 * .viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Input that is not an item, including null, leaves the previous root in place.
		if (newInput instanceof CMBrowserTreeItem) {
			root = (CMBrowserTreeItem) newInput;
		}
	}

	@Override
	public void dispose() {

	}

	/*
	 * @see
	 * org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java
	 * .lang.Object)
	 */
	@Override
	public Object[] getElements(Object parent) {
		if (root != null) {
			// The root itself is not shown; its children are the top rows, and the parent argument
			// is ignored.
			return root.getChildren();
		}

		return new Object[0];
	}

	/*
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object
	 * )
	 */
	@Override
	public Object getParent(Object child) {
		if (child instanceof CMBrowserTreeItem) {
			return ((CMBrowserTreeItem) child).getParent();
		}
		return null;
	}

	/*
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.
	 * Object)
	 */
	@Override
	public Object[] getChildren(Object parent) {
		Object[] res = null;
		if (parent instanceof CMBrowserTreeItem) {
			res = ((CMBrowserTreeItem) parent).getChildren();
		} else {
			// Non-items get an empty array, never null.
			res = new Object[0];
		}
		return res;
	}

	/*
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object
	 * )
	 */
	@Override
	public boolean hasChildren(Object parent) {
		if (parent instanceof CMBrowserTreeItem) {
			// Lets the viewer decide whether to draw an expand arrow without calling getChildren.
			return ((CMBrowserTreeItem) parent).hasChildren();
		}
		return false;
	}

	public CMBrowserTreeItem getRoot() {
		return root;
	}

}
