/*
 * Marks tree items that carry policies with a bottom-right overlay icon, choosing the acquired or
 * the defined image from the plugin's image registry.
 */
package com.norbevia.cm.cmbrowser.ui.tree.decorators;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * LabelProvider supplies the listener and dispose methods that the decorator interface requires.
 */
public class PoliciesDefinitionDecorator extends LabelProvider implements
		ILightweightLabelDecorator {
	
	private ImageRegistry imageRegistry;
	
	public PoliciesDefinitionDecorator() {
		// The registry is fetched once here, so CMBrowserPlugin.getDefault() must already return
		// the running plugin when the decorator is created.
		imageRegistry = CMBrowserPlugin.getDefault().getImageRegistry();
	}

	public void decorate(Object element, IDecoration decoration) {
		if (element instanceof CMBrowserTreeItem) {
			CMBrowserTreeItem item = (CMBrowserTreeItem)element;
			if(item.getPolicies() != null) {
				if(item.getPolicies().isAcquired()) {
					decoration.addOverlay(imageRegistry.getDescriptor("policiesAcquired"), IDecoration.BOTTOM_RIGHT);
				} else {
					decoration.addOverlay(imageRegistry.getDescriptor("policiesDefined"), IDecoration.BOTTOM_RIGHT);
				}
			}
		}
	}

}
