/*
 * Supplies each node's text and icon: an item shows its name and an image looked up by its object
 * class, and the workbench's generic element icon is used whenever no image is found.
 */
package com.norbevia.cm.cmbrowser.ui.tree;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ContentTreeLabelProvider extends LabelProvider {


	public String getText(Object obj) {

		if (obj instanceof CMBrowserTreeItem) {
			CMBrowserTreeItem treeItem = (CMBrowserTreeItem) obj;
			return treeItem.getName();
		} else {
			// Elements that are not items are labelled with toString.
			return obj.toString();
		}
	}

	public Image getImage(Object obj) {
		Image result = null;
		if (obj instanceof CMBrowserTreeItem) {
			CMBrowserTreeItem treeItem = (CMBrowserTreeItem) obj;
			result = CMBrowserPlugin.getDefault().getImageForObjectClass(
					treeItem.getObjectClass());
		}
		// Covers both non-item elements and object classes with no registered image.
		if (result == null) {
			result = PlatformUI.getWorkbench().getSharedImages()
					.getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}

		return result;
	}

}
