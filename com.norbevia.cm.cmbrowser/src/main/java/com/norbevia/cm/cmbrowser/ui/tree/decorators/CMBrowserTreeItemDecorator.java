/*
 * Adds a permission suffix to tree item labels. decorate reads the item's "permissions" property,
 * buildDecorationForPermission turns its XML into letters, and hasPermission runs one XPath query
 * for each letter.
 */
package com.norbevia.cm.cmbrowser.ui.tree.decorators;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmtools.core.data.CMProperty;

import org.dom4j.Element;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

public class CMBrowserTreeItemDecorator implements
		ILightweightLabelDecorator {
	public void decorate(Object element, IDecoration decoration) {
		if (element instanceof CMBrowserTreeItem) {
			CMBrowserTreeItem item = (CMBrowserTreeItem)element;
			// Items without a permissions property get no suffix at all, not an empty pair of
			// brackets.
			CMProperty permissions = item.getProperty("permissions");
			if (permissions != null) {
				decoration.addSuffix(new StringBuilder(" [").append(buildDecorationForPermission(permissions.getXML())).append("]").toString());
			}
		}
	}

	/**
	 * Letters always come out in the fixed order r, w, x, t, s. For example, items read, traverse
	 * and write give "rwt", shown as " [rwt]". An element holding none of the five gives " []".
	 */
	private String buildDecorationForPermission(Element permissionXML) {
		StringBuffer buffer = new StringBuffer();
		
		if(hasPermission(permissionXML, "read")) {
			buffer.append("r");
		}
		if(hasPermission(permissionXML, "write")) {
			buffer.append("w");
		}
		if(hasPermission(permissionXML, "execute")) {
			buffer.append("x");
		}
		if(hasPermission(permissionXML, "traverse")) {
			buffer.append("t");
		}
		if(hasPermission(permissionXML, "setPolicy")) {
			buffer.append("s");
		}
		
		return buffer.toString();
	}

	private boolean hasPermission(Element permissionXML, String permission) {
		// Matches a value/item child whose text equals the permission name exactly, so a different
		// case or extra whitespace counts as absent.
		if(permissionXML.selectSingleNode("value/item[text() = '" + permission + "']") != null) {
			return true;
		}
		
		return false;
	}

	public void addListener(ILabelProviderListener listener) {}
	public void dispose() {}
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}
	public void removeListener(ILabelProviderListener listener) {}

}
