/*
 * Shows TreeItem nodes in a JFace TreeViewer and acts as the selection provider for it. The
 * content provider takes the roots from the List given to setItems and walks the tree through each
 * item's getChildren, getParent and hasChildren. The label provider shows getText and looks up
 * getImageId in the optional image registry. The selection methods pass straight through to the
 * viewer, so listeners get the viewer's own events.
 */
package com.norbevia.cm.cmtools.ui.tree;

import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A tree of TreeItems, with their texts and the images their ids name in an image registry.
 */
public class TreeItemTree implements ISelectionProvider {

	private TreeViewer treeViewer;

	/**
	 * @param images the registry of the items' images, or null for a tree without images
	 */
	public TreeItemTree(Composite parent, int style, final ImageRegistry images) {
		treeViewer = new TreeViewer(parent, style);
		treeViewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				// The input must be the List passed to setItems; its items are the roots.
				return ((List<?>) input).toArray();
			}

			public Object[] getChildren(Object parentElement) {
				return ((TreeItem) parentElement).getChildren();
			}

			public Object getParent(Object element) {
				return ((TreeItem) element).getParent();
			}

			public boolean hasChildren(Object element) {
				return ((TreeItem) element).hasChildren();
			}

			// Nothing is cached from the input, so a change of input needs no work here.
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public void dispose() {
			}
		});
		treeViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((TreeItem) element).getText();
			}

			public Image getImage(Object element) {
				String imageId = ((TreeItem) element).getImageId();
				// A null registry or a null id gives no image; the registry owns the image, so the
				// label provider does not dispose it.
				return images == null || imageId == null ? null : images.get(imageId);
			}
		});
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public void setItems(List<TreeItem> items) {
		// Replacing the input rebuilds the tree from the new roots.
		treeViewer.setInput(items);
	}

	/**
	 * @return the first selected item, or null when nothing is selected
	 */
	public TreeItem getFirstSelection() {
		// A TreeViewer's selection is structured, so the cast holds; an empty selection gives
		// null.
		return (TreeItem) ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		treeViewer.addSelectionChangedListener(listener);
	}

	public ISelection getSelection() {
		return treeViewer.getSelection();
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		treeViewer.removeSelectionChangedListener(listener);
	}

	public void setSelection(ISelection selection) {
		treeViewer.setSelection(selection);
	}
}
