/*
 * Builds an add request for an exportDeployment object. The superclass renders the base object,
 * then buildSoapBody extends it with a deploymentOptions array followed by one retention rule. The
 * array gets an archive item if a name is set, paired export search-path and import-rule arrays
 * built from the same tree items, and a password item when hasPassword holds. The options value
 * element is kept so getPassedOptions can return copies of those items later, which means
 * buildSoapBody must run before getPassedOptions.
 */
package com.norbevia.cm.cmbrowser.ui.wizard;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmtools.core.request.SimpleSingleObjectAddRequest;
import com.norbevia.cm.cmtools.core.request.XMLRequestRenderer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class ExportDefinitionRequest extends SimpleSingleObjectAddRequest{
	private String archiveName;
	private Set<CMBrowserTreeItem> treeItems;
	private String password;
	/**
	 * Set only inside buildSoapBody, and null until then.
	 */
	private Element deploymentValElem;
	
	public ExportDefinitionRequest(String parentSearchPath, String exportSpecName) {
		super(parentSearchPath, "exportDeployment", exportSpecName, "replace");
		setArchiveName(null);
		// An empty set means no export or import arrays are written. setTreeItems must not pass
		// null, since buildSoapBody calls isEmpty on the set.
		this.treeItems = Collections.emptySet();
		setPassword(null);
		setDeploymentValElem(null);
	}

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		super.buildSoapBody(soapBody, biBusNS);
		// getResultantObject returns the object element that the superclass added; the options and
		// retentions become its children.
		Element object = getResultantObject();
		
		// Add deployment options array.
		Element deploymentOptions = 
			XMLRequestRenderer.addElementTo(object, "deploymentOptions", "bus:deploymentOptionArrayProp", null);

		Element deploymentOptionsVal = 
			XMLRequestRenderer.addElementTo(deploymentOptions, "value", "SOAP-ENC:Array", null);
		setDeploymentValElem(deploymentOptionsVal);
		deploymentOptionsVal.addAttribute(QName.get("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:deploymentOption[]");
		{
			// Add archive name to deployment options array.
			if (getArchiveName() != null) {
				Element deploymentOptionStringItem =
					XMLRequestRenderer.addElementTo(deploymentOptionsVal, "item", "deploymentOptionString", null);
				XMLRequestRenderer.addElementTo(deploymentOptionStringItem, "name", "bus:deploymentOptionEnum", "archive");
				XMLRequestRenderer.addElementTo(deploymentOptionStringItem, "value", "xsd:string", getArchiveName());
			}
			
			if (!treeItems.isEmpty()) {
				// Add treeItems to deployment options array as search path array.
				Element deploymentOptionSearchPathItem =
					XMLRequestRenderer.addElementTo(deploymentOptionsVal, "item", "deploymentOptionSearchPathSingleObjectArray", null);
				XMLRequestRenderer.addElementTo(deploymentOptionSearchPathItem, "name", "bus:deploymentOptionEnum", "export");
				Element deploymentOptionSearchPathItemVal = 
					XMLRequestRenderer.addElementTo(deploymentOptionSearchPathItem, "value", "SOAP-ENC:Array", null);
				deploymentOptionSearchPathItemVal.
					addAttribute(QName.get("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:searchPathSingleObject[]");
				
				// Add the same treeItems to the deployment options array as import rules.
				Element deploymentOptionImportItem =
					XMLRequestRenderer.addElementTo(deploymentOptionsVal, "item", "deploymentOptionImportRuleArray", null);
				XMLRequestRenderer.addElementTo(deploymentOptionImportItem, "name", "bus:deploymentOptionEnum", "import");
				Element deploymentOptionImportItemVal = 
					XMLRequestRenderer.addElementTo(deploymentOptionImportItem, "value", "SOAP-ENC:Array", null);
				deploymentOptionImportItemVal.
					addAttribute(QName.get("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:deploymentImportRule[]");
				
				// Populate an item in each of the arrays for each tree item in this operation. 
				for (CMBrowserTreeItem treeItem : treeItems) {
					// The same search path serves as the exported path and as the import rule's
					// archiveSearchPath, so two tree items give two matching entries in each
					// array, in the set's iteration order.
					String searchPath = treeItem.getSearchPath();
					XMLRequestRenderer. addElementTo(deploymentOptionSearchPathItemVal, 
						"item", "bus:searchPathSingleObject", searchPath);
	
					Element deploymentImportRule = XMLRequestRenderer.addElementTo(deploymentOptionImportItemVal,
						"item","bus:deploymentImportRule", null);
					XMLRequestRenderer.addElementTo(deploymentImportRule, "archiveSearchPath",
							"bus:searchPathSingleObject",searchPath);
					// Each rule puts the item back under its current parent's search path, so
					// getParent must not return null for any tree item.
					XMLRequestRenderer.addElementTo(deploymentImportRule, "parent",
							"bus:searchPathSingleObject",treeItem.getParent().getSearchPath());
					
					Element importItemNames = XMLRequestRenderer.addElementTo(deploymentImportRule, "name", "SOAP-ENC:Array",
						null);
					// The count of 1 matches the single en-locale name token added just below.
					importItemNames.addAttribute(QName.get("arrayType", XMLRequestRenderer.NS_SOAPENC),
						"bus:multilingualToken[1]");
					
					Element importItemName = XMLRequestRenderer.addElementTo(importItemNames, "item",
						"bus:multilingualToken", null);
					XMLRequestRenderer.addElementTo(importItemName, "locale", "xsd:string", "en");
					XMLRequestRenderer.addElementTo(importItemName, "value", "xsd:string", treeItem.getName());
				}
			}
			
			if(hasPassword())
			{
				Element passwordItem =
					XMLRequestRenderer.addElementTo(deploymentOptionsVal, "item", "cm:deploymentOptionAnyType", null);
				XMLRequestRenderer.addElementTo(passwordItem, "name", "cm:deploymentOptionEnum", "archiveEncryptPassword");
				XMLRequestRenderer.addElementTo(passwordItem, "value", "xsd:string", null );
			}
		}
		
		// Adds a single retention rule for history objects, with prop creationTime and maxObjects
		// 1.
		Element retentions = XMLRequestRenderer.addElementTo(object, "retentions", "cm:retentionRuleArrayProp", null);
		Element retentionsVal = XMLRequestRenderer.addElementTo(retentions, "value", "SOAP-ENC:Array", null);
		retentionsVal.addAttribute(QName.get("arrayType", XMLRequestRenderer.NS_SOAPENC), "cm:retentionRule[1]");
		Element retentionsItem = XMLRequestRenderer.addElementTo(retentionsVal, "item", "cm:retentionRule", null);
		XMLRequestRenderer.addElementTo(retentionsItem, "objectClass", "cm:classEnum", "history");
		XMLRequestRenderer.addElementTo(retentionsItem, "prop", "cm:propEnum", "creationTime");
		XMLRequestRenderer.addElementTo(retentionsItem, "maxObjects", "xsd:integer", "1");
		
	}

	public void setTreeItems(Set<CMBrowserTreeItem> treeItems) {
		this.treeItems = treeItems;
	}

	public void setArchiveName(String archiveName) {
		this.archiveName = archiveName;
	}

	public String getArchiveName() {
		return archiveName;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public boolean hasPassword() {
		String pwd = getPassword();
		if ( (pwd !=null) && (pwd.trim().length() > 0) ) {
			return true;
		} else {
			return false;
		}
	}

	public void setDeploymentValElem(Element deploymentValElem) {
		this.deploymentValElem = deploymentValElem;
	}

	public List<Element> getPassedOptions() {
		// Deep-copies the whole options value element and returns the copy's children. Callers get
		// the archive, export, import and password items and can change or move them without
		// touching this request's tree. If buildSoapBody has not run, this throws
		// NullPointerException.
		return this.deploymentValElem.createCopy().elements();
	}
}
