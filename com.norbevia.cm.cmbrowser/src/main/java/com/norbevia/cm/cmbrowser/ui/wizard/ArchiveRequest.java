/*
 * Builds the SOAP body of an archive request. buildSoapBody adds an element named by
 * operationName, a search path that selects the spec by specName under adminFolder, and an options
 * array. That array gets copies of the caller's passed option elements, then the fixed defaults
 * from getAdditionalOptions, each rendered by CMBasicItemElement through VALUE_TO_ITEM_TYPE_MAP,
 * and last a password item when hasPassword holds. Callers set operationName and specName, and
 * optionally a password and passed options, before buildSoapBody runs; parse ignores the reply.
 */
package com.norbevia.cm.cmbrowser.ui.wizard;

import com.norbevia.cm.cmtools.core.constants.CMConstants;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.XMLRequestRenderer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class ArchiveRequest extends CMRequest {

	/**
	 * These QNames are the keys of VALUE_TO_ITEM_TYPE_MAP, and CMBasicItemElement writes their
	 * prefixed names as the type of each value element.
	 */
	public static final QName XSD_STRING = 
        QName.get("string",XMLRequestRenderer.NS_xsd);
	public static final QName XSD_BOOLEAN = 
		QName.get("boolean",XMLRequestRenderer.NS_xsd);
	public static final QName CM_CONFLICT_RESOLUTION_ENUM = 
		QName.get("conflictResolutionEnum", "cm",
                                                        "http://developer.norbevia.com/schemas/bibus/3/");
	private String specName = null;
	private String password = null;
	/**
	 * Starts as an empty list so the copy loop in buildSoapBody runs zero times when no options
	 * are set; it must not be set to null.
	 */
	private List<Element> passedOptions;
	private String operationName;
	

	// Built after the QName constants above so that the map keys are initialized.
	private static final Map<QName, String> VALUE_TO_ITEM_TYPE_MAP = getValueToItemTypeConversionMap();
	/**
	 * The reply document is not read, so this request yields no result data.
	 */
	public void parse(Document replyMessage) throws CMToolsException {
		return;
	}
	
	public ArchiveRequest() {
		specName = null;
		operationName = null;
		passedOptions = Collections.emptyList();
	}
	
    
	public void buildSoapBody(Element body, Namespace biBusNS) {
		String xsdStringQName = getQualifiedName(XMLRequestRenderer.NS_xsd, "string"); // xsd 
		
		// Operation name and attributes
		QName archiveQname = QName.get(operationName, "cm", "http://developer.norbevia.com/schemas/bibus/3/");
		QName soapEncArrayType = QName.get("arrayType", XMLRequestRenderer.NS_SOAPENC);
		String soapEncArrayString = "SOAP-ENC:Array";
		
		// Actual request
		Element archiveElement = body.addElement(archiveQname);
		StringBuffer archivePath = new StringBuffer();
		archivePath.append("adminFolder/*[@defaultName='");
		archivePath.append(specName);
		archivePath.append("'][permission('read')]");
		XMLRequestRenderer.addElementTo(archiveElement, "obj", xsdStringQName, archivePath.toString());

		// addElementTo takes the type as a prefixed string here. getQualifiedName builds the
		// arrayType value the same way, as CM_NS's prefix followed by ":deploymentOption[]", with
		// no element count.
		Element options = XMLRequestRenderer.addElementTo(archiveElement, "options", soapEncArrayString, null);
		String optionArrayType = getQualifiedName(CMConstants.CM_NS, "deploymentOption[]");
		options.addAttribute(soapEncArrayType, optionArrayType);

		
		// createCopy gives detached deep copies, so the caller's elements stay in their own tree;
		// dom4j refuses to add an element that already has a parent.
		for ( Element passedOption : getPassedOptions() ) {
			options.add(passedOption.createCopy());
		}
		// Passed options come first, then the defaults. The defaults come from a HashSet, so their
		// relative order in the array is not fixed.
		for ( CMBasicItemElement basicItemElemnt : getAdditionalOptions() ) {
			basicItemElemnt.addItemToElement(options);
		}
		
		// The password item is appended after every other option.
		if(hasPassword())
		{
			Element passwordItem = XMLRequestRenderer.addElementTo(options, "item", "bus:deploymentOptionAnyType",
				null);
			XMLRequestRenderer.addElementTo(passwordItem, "name", "bus:deploymentOptionEnum", "archiveEncryptPassword");
			XMLRequestRenderer.addElementTo(passwordItem, "value", "xsd:string", getFormattedPassword() );
		}
			
	}
	
	/**
	 * Returns 22 fixed option items: booleans choosing what goes into the archive, plus a
	 * "replace" resolution for each kind of conflict. CMBasicItemElement does not override equals
	 * or hashCode, so the set keeps every instance, even two with the same name.
	 */
	private Set<CMBasicItemElement> getAdditionalOptions() {
		Set<CMBasicItemElement> options = new HashSet<CMBasicItemElement>();	
		String trueStr = Boolean.TRUE.toString();
		String falseStr = Boolean.FALSE.toString();
		options.add(new CMBasicItemElement("archiveOverwrite",trueStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("packageSelect",trueStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("entireContentStoreSelect",falseStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("takeOwnership",falseStr, XSD_BOOLEAN));
		// This conflict-resolution value uses the enum type like the others,
		// so it maps to deploymentOptionResolution.
		options.add(new CMBasicItemElement("ownershipConflictResolution","replace", CM_CONFLICT_RESOLUTION_ENUM));
		options.add(new CMBasicItemElement("objectPolicies",falseStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("objectPoliciesConflictResolution","replace", CM_CONFLICT_RESOLUTION_ENUM));
		options.add(new CMBasicItemElement("packageOutputs",trueStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("packageOutputsConflictResolution","replace", CM_CONFLICT_RESOLUTION_ENUM));
		options.add(new CMBasicItemElement("packageHistories",falseStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("packageHistoriesConflictResolution","replace", CM_CONFLICT_RESOLUTION_ENUM));
		options.add(new CMBasicItemElement("packageSchedules",trueStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("packageSchedulesConflictResolution","replace", CM_CONFLICT_RESOLUTION_ENUM));
		options.add(new CMBasicItemElement("personalDataSelect",trueStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("namespaceSelect",falseStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("namespaceThirdParty",trueStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("namespaceConflictResolution","replace", CM_CONFLICT_RESOLUTION_ENUM));
		options.add(new CMBasicItemElement("dataSourceSelect",falseStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("dataSourceSignonSelect",falseStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("dataSourceConflictResolution","replace", CM_CONFLICT_RESOLUTION_ENUM));
		options.add(new CMBasicItemElement("recipientsSelect",falseStr, XSD_BOOLEAN));
		options.add(new CMBasicItemElement("recipientsConflictResolution","replace", CM_CONFLICT_RESOLUTION_ENUM));
		
		return options;
	}

	/**
	 * Holds the name, default value and value type of a single deployment option item.
	 * 
	 */
	private class CMBasicItemElement {
		private String itemName;
		private String defaultValue;
		private QName valueType;
		
		private CMBasicItemElement() {
			setItemName(null);
			setDefaultValue(null);
			setValueType(null);
		}

		public CMBasicItemElement(String itemName, String defaultValue,
				QName valueType) {
			this();
			setItemName(itemName);
			setDefaultValue(defaultValue);
			setValueType(valueType);
		}
		
		/**
		 * Example: ("archiveOverwrite", "true", XSD_BOOLEAN) yields an item typed
		 * deploymentOptionBoolean. It holds a name "archiveOverwrite" typed deploymentOptionEnum
		 * and a value "true" typed with XSD_BOOLEAN's prefixed name. A value type missing from the
		 * map gives a null item type.
		 */
		public void addItemToElement(Element parent) {
			// The lookup relies on dom4j QName equality of local name and namespace URI, so
			// valueType must be one of the three constants or a QName equal to one.
			String itemType = VALUE_TO_ITEM_TYPE_MAP.get(getValueType());
			Element item = XMLRequestRenderer.addElementTo(parent, "item", itemType, null );
			XMLRequestRenderer.addElementTo(item, "name", "deploymentOptionEnum", getItemName());
			String personalDataSelectValueType = valueType.getQualifiedName();
			XMLRequestRenderer.addElementTo(item, "value", personalDataSelectValueType, getDefaultValue());			
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}
		public String getItemName() {
			return itemName;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}
		public String getDefaultValue() {
			return defaultValue;
		}

		public void setValueType(QName valueType) {
			this.valueType = valueType;
		}
		public QName getValueType() {
			return valueType;
		}
	}
	
	/**
	 * Static because the one map serves every CMBasicItemElement; it covers exactly the three
	 * QName constants.
	 */
	private static Map<QName, String> getValueToItemTypeConversionMap() {
		Map<QName, String> valueToItemTypeConversion = new HashMap<QName, String>();
		valueToItemTypeConversion.put(XSD_STRING, "deploymentOptionString");
		valueToItemTypeConversion.put(XSD_BOOLEAN, "deploymentOptionBoolean");
		valueToItemTypeConversion.put(CM_CONFLICT_RESOLUTION_ENUM, "deploymentOptionResolution");
		return valueToItemTypeConversion;
	}
	
	private String getQualifiedName(Namespace namespace, String name) {
		// dom4j 2 refuses a local name such as "deploymentOption[]" in a QName
		return namespace.getPrefix() + ":" + name;
	}
	
	
	public void setPassword(String password) {
		this.password = password;
	}


	public String getPassword() {
		return password;
	}
	
	/**
	 * Wraps the password as <credential><password>…</password></credential>. "&" is replaced first
	 * so the entities added for "<" and ">" are not escaped a second time; for example, "a<b&c"
	 * becomes "a&lt;b&amp;c".
	 */
	public String getFormattedPassword() {
		StringBuffer xmlStr = new StringBuffer();
		xmlStr.append("<credential><password>");
		// Escape XML markup so the password cannot alter the credential document.
		String pwd = getPassword();
		xmlStr.append(pwd == null ? null : pwd.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		xmlStr.append("</password></credential>");
		return xmlStr.toString();
	}
	
	/**
	 * A password of only whitespace counts as absent, so "  " adds no password item.
	 */
	public boolean hasPassword() {
		if ( (getPassword() !=null) && (password.trim().length() > 0) ) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * The list is kept by reference and read only when buildSoapBody runs, so changes made to it
	 * before that call still show up in the body.
	 */
	public void setPassedOptions(List<Element> passedOptions) {
		this.passedOptions = passedOptions;
	}


	public List<Element> getPassedOptions() {
		return passedOptions;
	}


	public String getSpecName() {
		return specName;
	}


	public void setSpecName(String specName) {
		this.specName = specName;
	}


	public String getOperationName() {
		return operationName;
	}


	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}


	
}
