package com.norbevia.cm.cmbrowser.ui.wizard;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmtools.core.data.CMProperty;
import com.norbevia.cm.cmtools.core.request.SimpleSingleObjectAddRequest;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Extension to generic CM import definition request that takes into account the
 * special nature of the deployment options parameter.
 *
 */
public class ImportDefinitionRequest extends SimpleSingleObjectAddRequest {
	
	/**
	 * Deployment option treeitem.
	 */
	private CMBrowserTreeItem treeItem = null;
	
	/**
	 * The list contains passed on options.
	 */
	private List<Element> elements = Collections.emptyList();
	
	/**
	 * Constructor.
	 * 
	 * @param parentSearchPath search path of the parent of the object to add
	 * @param name name of the object to add
	 */
	public ImportDefinitionRequest(String parentSearchPath, String name) {
		// Adds an importDeployment object with the "replace" option under the parent path.
		super(parentSearchPath, "importDeployment", name, "replace");
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		super.buildSoapBody(soapBody, biBusNS);
		
		// Deployment options require special treatment.
		Element object = getResultantObject();
		// The tree item must be set first and must carry a deploymentOptions property, or this
		// throws a NullPointerException.
		CMProperty cmProperty = treeItem.getProperty("deploymentOptions");
		Element options = cmProperty.getXML();
		// Adding a copy leaves the tree item's own XML untouched, since a dom4j element can have
		// only one parent.
		Element optionsCopy = options.createCopy();
		object.add(optionsCopy);
		// Assumes the options element has at least one child; the first child's children are
		// recorded as the passed options.
		Element valueElement = optionsCopy.elements().get(0);
		setElements(valueElement.elements());
		
	}
	
	
	
	public CMBrowserTreeItem getTreeItem() {
		return treeItem;
	}

	public void setTreeItem(CMBrowserTreeItem treeItem) {
		this.treeItem = treeItem;
	}

	/**
	 * Set the options that were passed on to this request.
	 * 
	 * @param elements the passed on options
	 */
	public void setElements(List<Element> elements) {
		this.elements = elements;
	}

	/**
	 * Return the passed on options.
	 * 
	 * @return the list of passed on options
	 */
	public List<Element> getPassedOptions() {
		return elements;
	}

	
	
}
