package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * The CM add method for one object of a class and a name under a parent. Subclasses add further
 * properties to the object element (getResultantObject) after calling buildSoapBody.
 */
public class SimpleSingleObjectAddRequest extends CMRequest {

	private String parentSearchPath;
	private String objectClass;
	private String defaultName;
	private String updateAction;

	private Element resultantObject;
	private String resultantSearchPath;

	public SimpleSingleObjectAddRequest(String parentSearchPath, String objectClass, String name) {
		this(parentSearchPath, objectClass, name, null);
	}

	/**
	 * @param updateAction what the CM does when the object exists already ("replace", "update",
	 *            "fail"), or null for its default
	 */
	public SimpleSingleObjectAddRequest(String parentSearchPath, String objectClass, String name, String updateAction) {
		this.parentSearchPath = parentSearchPath;
		this.objectClass = objectClass;
		this.defaultName = name;
		this.updateAction = updateAction;
	}

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		Element add = soapBody.addElement(new QName("add", biBusNS));
		XMLRequestRenderer.addElementTo(add, "search", "bus:searchPathSingleObject", parentSearchPath);
		Element objects = XMLRequestRenderer.addElementTo(add, "objects", "SOAP-ENC:Array", null);
		// Only one object is added, so the array size is fixed at 1.
		objects.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:baseClass[1]");
		// Kept so that subclasses can add properties to this item after buildSoapBody; it is
		// replaced each time the body is built.
		resultantObject = XMLRequestRenderer.addElementTo(objects, "item", "bus:" + objectClass, null);
		Element name = XMLRequestRenderer.addElementTo(resultantObject, "defaultName", "bus:tokenProp", null);
		XMLRequestRenderer.addElementTo(name, "value", "xsd:string", defaultName);

		Element options = XMLRequestRenderer.addElementTo(add, "options", "bus:addOptions", null);
		if (updateAction != null) {
			// Left out when null, so the CM applies its own default.
			XMLRequestRenderer.addElementTo(options, "updateAction", "bus:updateActionEnum", updateAction);
		}
		Element returnProperties = XMLRequestRenderer.addElementTo(options, "returnProperties", "SOAP-ENC:Array", null);
		returnProperties.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:propEnum[1]");
		// parse reads exactly this returned property.
		XMLRequestRenderer.addElementTo(returnProperties, "item", "bus:propEnum", "searchPath");
	}

	@Override
	public void parse(Document doc) throws CMToolsException {
		Node searchPath = doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']"
				+ "/*[local-name()='addResponse']/*[local-name()='addResult']/item/searchPath/value");
		if (searchPath == null) {
			// A response without the path counts as an error even when the CM reported no fault.
			throw new ParsingException("The add response holds no added object");
		}
		resultantSearchPath = searchPath.getText();
	}

	/**
	 * @return the element of the object being added, once buildSoapBody has run
	 */
	public Element getResultantObject() {
		return resultantObject;
	}

	/**
	 * @return the search path of the added object, from the response
	 */
	public String getResultantSearchPath() {
		// Null until a response has been parsed.
		return resultantSearchPath;
	}

	public String getDefaultName() {
		return defaultName;
	}
}
