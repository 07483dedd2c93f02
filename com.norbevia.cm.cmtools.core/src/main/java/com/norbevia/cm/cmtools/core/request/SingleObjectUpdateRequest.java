/*
 * Builds the CM update request for one object, named by its search path and class, and reads back
 * the properties the CM returns. Properties collected through addProperty become child elements of
 * the object item when buildSoapBody runs, and each is also listed in returnProperties, together
 * with defaultName and searchPath. Because buildSoapBody reads the property list and the recursive
 * flag, addProperty and setUpdateTenantIDRecursive must be called before it. parse then turns each
 * child element of the returned item into a CMProperty in responseProperties.
 */
package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.constants.CMConstants;
import com.norbevia.cm.cmtools.core.data.CMProperty;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The CM update method for properties of one object. The CM returns the updated properties
 * (with defaultName and searchPath), which getResponseProperties gives.
 */
public class SingleObjectUpdateRequest extends CMRequest {

	private String searchPath;
	private String objectClass;
	private List<CMProperty> properties = new ArrayList<CMProperty>();
	/**
	 * False by default, so the updateTenantIDRecursive option element is left out of the request.
	 */
	private boolean updateTenantIDRecursive = false;

	/**
	 * Filled only by parse and cleared at the start of each parse, so parsing twice does not pile
	 * up entries; the getter returns this same list.
	 */
	private List<CMProperty> responseProperties = new ArrayList<CMProperty>();

	public SingleObjectUpdateRequest(String searchPath, String objectClass) {
		this.searchPath = searchPath;
		this.objectClass = objectClass;
	}

	public void addProperty(CMProperty property) {
		properties.add(property);
	}

	/**
	 * The CM refuses a tenantID change unless it is asked to apply it to all descendants too.
	 */
	public void setUpdateTenantIDRecursive(boolean recursive) {
		this.updateTenantIDRecursive = recursive;
	}

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		Element update = soapBody.addElement(new QName("update", biBusNS));
		Element objects = XMLRequestRenderer.addElementTo(update, "objects", "SOAP-ENC:Array", null);
		objects.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:baseClass[1]");
		Element item = XMLRequestRenderer.addElementTo(objects, "item", "bus:" + objectClass, null);
		Element path = XMLRequestRenderer.addElementTo(item, "searchPath", "bus:stringProp", null);
		XMLRequestRenderer.addElementTo(path, "value", "xsd:string", searchPath);

		Element options = XMLRequestRenderer.addElementTo(update, "options", "bus:updateOptions", null);
		Element returnProperties = XMLRequestRenderer.addElementTo(options, "returnProperties", "SOAP-ENC:Array", null);
		// The count is the added properties plus two for defaultName and searchPath, so 3 added
		// properties give bus:propEnum[5], matching the items written below.
		returnProperties.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC),
				"bus:propEnum[" + (properties.size() + 2) + "]");
		XMLRequestRenderer.addElementTo(returnProperties, "item", "bus:propEnum", CMConstants.PROP_DEFAULTNAME);
		XMLRequestRenderer.addElementTo(returnProperties, "item", "bus:propEnum", CMConstants.PROP_SEARCHPATH);

		for (CMProperty property : properties) {
			Element prop = XMLRequestRenderer.addElementTo(item, property.getName(), property.getPropertyType(), null);
			Element value = XMLRequestRenderer.addElementTo(prop, "value", property.getValueType(), null);
			// A complex value is XML text that is parsed into child elements of value; a simple
			// value is set as text, which dom4j escapes when the envelope is written.
			if (property.isComplex()) {
				addXMLContent(value, property.getValue());
			} else {
				value.setText(property.getValue());
			}
			XMLRequestRenderer.addElementTo(returnProperties, "item", "bus:propEnum", property.getName());
		}
		if (updateTenantIDRecursive) {
			XMLRequestRenderer.addElementTo(options, "updateTenantIDRecursive", "xsd:boolean", "true");
		}
	}

	/**
	 * Adds the elements written as text in a complex value; the text may use the envelope's
	 * prefixes.
	 */
	private static void addXMLContent(Element value, String xml) {
		// Wrapping the text in one element that declares the prefixes lets the value hold several
		// top-level elements and use those prefixes; only the child elements are copied, so loose
		// text between them is dropped.
		StringBuilder wrapped = new StringBuilder("<value");
		for (Namespace ns : new Namespace[] { XMLRequestRenderer.NS_SOAPENC, XMLRequestRenderer.NS_xsd,
				XMLRequestRenderer.NS_xsi, CMConstants.CM_NS }) {
			wrapped.append(" xmlns:").append(ns.getPrefix()).append("=\"").append(ns.getURI()).append('"');
		}
		wrapped.append('>').append(xml).append("</value>");
		try {
			for (Element child : DocumentHelper.parseText(wrapped.toString()).getRootElement().elements()) {
				// createCopy gives a detached element, since an element still belonging to the
				// parsed document cannot be added to another parent.
				value.add(child.createCopy());
			}
		} catch (DocumentException e) {
			// Unchecked because buildSoapBody declares no checked exceptions.
			throw new IllegalArgumentException("The value of a complex property is not well-formed XML", e);
		}
	}

	@Override
	public void parse(Document doc) throws CMToolsException {
		// The local-name() tests match the envelope, body and response elements whatever prefix
		// the response uses; item itself is unqualified.
		Element item = (Element) doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']"
				+ "/*[local-name()='updateResponse']/*[local-name()='updateResult']/item");
		if (item == null) {
			throw new ParsingException("The update response holds no updated object");
		}
		responseProperties.clear();
		// Without a value element both the value and its type are null; the property element
		// itself is kept in the CMProperty as well.
		for (Element propElement : item.elements()) {
			Element valueElement = propElement.element("value");
			String value = valueElement == null ? null : valueElement.getText();
			String valueType = valueElement == null ? null : valueElement.attributeValue("type");
			responseProperties.add(new CMProperty(propElement.getName(), value, propElement.attributeValue("type"),
					valueType, propElement));
		}
	}

	public List<CMProperty> getResponseProperties() {
		return responseProperties;
	}
}
