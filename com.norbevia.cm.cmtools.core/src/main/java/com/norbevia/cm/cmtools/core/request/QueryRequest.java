package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.constants.CMConstants;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The CM query method: the given properties of the objects a search path selects, optionally
 * sorted by one property. The response document is kept for the caller to read.
 */
public class QueryRequest extends CMRequest {

	/** When set, the query asks for the schema information of each property too. */
	protected boolean options_schemaInfo = false;

	private String searchPath;
	private String[] properties;
	private String sortByProperty;

	private Document responseDocument;

	/**
	 * @param sortByProperty the property to sort ascending on, or null for the CM's order
	 */
	public QueryRequest(String searchPath, String[] properties, String sortByProperty) {
		this.searchPath = searchPath;
		this.properties = properties;
		this.sortByProperty = sortByProperty;
	}

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		Element query = soapBody.addElement(new QName("query", biBusNS));
		XMLRequestRenderer.addElementTo(query, "search", "bus:searchPathMultipleObject", searchPath);

		Element props = XMLRequestRenderer.addElementTo(query, "properties", "SOAP-ENC:Array", null);
		// properties must not be null. The declared size must match the items written; three
		// properties give bus:propEnum[3].
		props.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:propEnum[" + properties.length + "]");
		for (String property : properties) {
			XMLRequestRenderer.addElementTo(props, "item", "bus:propEnum", property);
		}

		if (sortByProperty != null) {
			Element sortBy = XMLRequestRenderer.addElementTo(query, "sortBy", "SOAP-ENC:Array", null);
			// There is exactly one sort item, and the order is always ascending.
			sortBy.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:sort[1]");
			Element sort = XMLRequestRenderer.addElementTo(sortBy, "item", "bus:sort", null);
			XMLRequestRenderer.addElementTo(sort, "propName", "bus:propEnum", sortByProperty);
			XMLRequestRenderer.addElementTo(sort, "order", "bus:orderEnum", CMConstants.ENUM_ORDER_ASCENDING);
		}

		Element options = XMLRequestRenderer.addElementTo(query, "options", "bus:queryOptions", null);
		// Always sent, as false unless a subclass sets options_schemaInfo.
		XMLRequestRenderer.addElementTo(options, "schemaInfo", "xsd:boolean", String.valueOf(options_schemaInfo));
	}

	@Override
	public void parse(Document doc) throws CMToolsException {
		// Nothing is extracted here; subclasses read the document after super.parse, as
		// IdentityRequest does.
		responseDocument = doc;
	}

	/**
	 * @return the whole response envelope, null before a response arrived
	 */
	public Document getResponseDocument() {
		return responseDocument;
	}
}
