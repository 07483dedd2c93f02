package com.norbevia.cm.util;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cmutils.path.SearchPathEncoder;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gives access to 1 or more properties of a single object from the Access Manager.
 * 
 */

public class CMAAAObjectPropertiesDoc {
	/**
	 * Create an CMObjectPropertiesDoc query expression for the specified
	 * properties and make the call to the  Access Manager query interface.
	 *
	 * @param objectClass  a <code>CMObjectClass</code> value
	 * @param objectID     a <code>String</code> value
	 * @param prop         a <code>CMProperty</code> array
	 */
	public CMAAAObjectPropertiesDoc(CMObjectClass objectClass, String objectID, CMProperty[] prop) throws CMException {
		// Looks up a single object by its CAMID; the ID is quoted so special characters survive
		// inside the search path.
		this("CAMID(" + SearchPathEncoder.quoteString(objectID) + ")", null, objectClass, prop);
	}

	/**
	 * Parallel arrays are indexed like props. Nulls and properties the class lacks are left out of
	 * the query and report hasProperty false.
	 */
	public CMAAAObjectPropertiesDoc(String path, String marker, CMObjectClass objectClass, CMProperty... props) throws CMException {
		props_ = props;
		hasProps_ = new boolean[props.length];
		modifyableProps_ = new boolean[props.length];
		values_ = new Object[props.length];
		StringBuffer propList = new StringBuffer();
		int propCount = 0;
		for (int j = 0; j < props.length; j++) {
			CMProperty prop = props[j];
			if ((prop != null) && objectClass.hasProperty(prop)) {
				propCount++;
				propList.append("<item xsi:type='bus:propEnum'>").append(prop.getName()).append("</item>");
				hasProps_[j] = true;
			}
		}
		propList_ = propList.toString();
		// With no queryable properties, no request is sent and every value stays null.
		if (propList_.length() <= 0) {
			return;
		}
		StringBuffer query = new StringBuffer();
		query.append(CMSOAPConstants.SOAPEnvHeaderStart);
		if (marker != null) {
			int insertPos = 0;
			// The marker must follow an XML declaration, if any, so it goes after "?>" or at the
			// very start.
			if (CMSOAPConstants.SOAPEnvHeaderStart.startsWith("<?xml")) {
				insertPos = CMSOAPConstants.SOAPEnvHeaderStart.indexOf("?>") + 2;
			}
			query.insert(insertPos, marker);
		}
		query.append(CMExecutionContext.get().getCAMAdditionalInfo());
		query.append(CMSOAPConstants.SOAPHeaderToBody);
		query.append("<bus:query><search>");  //Search type
		query.append(XMLUtils.escape(path));    //Entry ID or search path
		query.append("</search>" + "<properties xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:propEnum[");  //Properties
		// The arrayType count must match the number of items appended, which is why nulls and
		// unsupported properties are not counted.
		query.append(Integer.toString(propCount));
		query.append("]\">");
		query.append(propList.toString());
		query.append("</properties></bus:query>");
		query.append(CMSOAPConstants.SOAPBodyEnvEnd);
		String results = query.toString();
		try {
			results = CMServlet.AAA.Search(CMExecutionContext.get().getAccManPassportID(), results);
		}
        catch (AAAException exaa) {
            // On a security failure results is cleared, so the parser below is skipped and
            // every value stays null.
            CMIndications.CMTrace("cmBadSecurityID", new CMException.Parm("ID", path), new CMException.Parm("Details", exaa.toString()));
            results = null;
        }
		if (results != null) {
			try {
				Document doc = CMXMLUtils.parse(new InputSource(new StringReader(results)));
				Node responseNode = doc.getFirstChild();
				if (responseNode != null) {
					Node resultNode = responseNode.getFirstChild();
					NodeList objects = resultNode.getChildNodes();
					Element objectElement = null;
					NodeList properties = null;
					// Values are read only when exactly one object comes back; otherwise hasProps_
					// keeps the requested flags but every value stays null.
					if (objects.getLength() == 1) {
						objectElement = (Element) objects.item(0);
						properties = objectElement.getChildNodes();
						for (int i = 0; i < props.length; i++) {
							if (hasProps_[i]) {
								Element currentProperty = findProperty(props[i], properties);
								if (currentProperty == null) {
									// A requested property missing from the response is reported
									// as absent.
									hasProps_[i] = false;
									continue;
								}
								if (props[i] == CMProperty.MEMBERS) {
								}
								NodeList propNodes = currentProperty.getChildNodes();
								// special case the ancestors property since it requires parsing
								if (props[i] == CMProperty.ANCESTORS) {
									ArrayList<String> ret = AccMan.parseAncestorsValue(propNodes.item(0), path);
									values_[i] = ret;
									// special case the capabilities property since it requires parsing
								}
                                else if (props[i] == CMProperty.CAPABILITIES) {
                                    ArrayList<String> ret =
                                        AccMan.parseCapabilitesValue(propNodes.item(0));
                                    values_[i] = new CMDbStoreStringArray(ret);
                                }
                                // special case the parameters property since it requires parsing
                                else if (props[i] == CMProperty.PARAMETERS) {
                                    String value = AccMan.parseParametersValue(propNodes.item(0));
                                    values_[i] = value;
								}
                                else {
									if (propNodes != null) {
										Element propValue = (Element) propNodes.item(0);
										String propValueStr = null;
										// A nil value counts as modifiable and gives a null value;
										// a property with content gives a CMDbStoreString.
										if (CMXMLUtils.isNilValue(propValue)) {
											modifyableProps_[i] = true;
										}
                                        else {
											propValueStr = CMXMLUtils.getCharacterContentProper(propValue);
										}
                                        values_[i] = (propValueStr != null) ? new CMDbStoreString(propValueStr) : null;
									}
								}

							}
						}
					}
				}
			}
			catch (SAXException ex) {
				CMIndications.logException(ex, results);
			}
			catch (IOException ex2) {
			}
		}
	}

	/**
	 * Only element nodes are compared, so text and whitespace between the property elements are
	 * skipped.
	 */
	private static Element findProperty(String propertyName, NodeList nodes) {
		int numProperties = nodes.getLength();

		for (int i = 0; i < numProperties; i++) {
			Node curNode = nodes.item(i);
			if (curNode.getNodeType() == Node.ELEMENT_NODE && curNode.getNodeName().equals(propertyName)) {
				return (Element) curNode;
			}
		}
		return null;
	}

	private static Element findProperty(CMProperty prop, NodeList nodes) {
		return findProperty(prop.getName(), nodes);
	}

	/**
	 * Get whether or not an object has the specified property.
	 *
	 * @param i      an <code>int</code> value
	 * @return       a <code>boolean</code> value
	 */
	public boolean hasProperty(int i) {
		// Out of range indexes throw, rather than being read as "no property".
		if (i >= 0 && i < props_.length) {
			return hasProps_[i];
		}
		throw new ArrayIndexOutOfBoundsException(i);
	}

	/**
	 * Get whether or not a property is modifyable.
	 *
	 * @param i      an <code>int</code> value
	 * @return       a <code>boolean</code> value
	 */
	public boolean isModifyableProperty(int i) {
		if (i >= 0 && i < props_.length) {
			return modifyableProps_[i];
		}
		throw new ArrayIndexOutOfBoundsException(i);
	}

	/**
	 * Gets the value of the property, or null if the property does not exist.
	 *
	 * @param i      an <code>int</code> value
	 * @return       an <code>Object</code> value
	 */
	public Object getValue(int i) {
		if (i >= 0 && i < props_.length) {
			// A value is hidden unless the property was both requested and present in the
			// response.
			if(!hasProps_[i]) {
				return null;
			}
			return values_[i];
		}
		throw new ArrayIndexOutOfBoundsException(i);
	}

	private Object[] values_;
	private CMProperty[] props_;
	private boolean[] hasProps_;
	private boolean[] modifyableProps_;
	private String propList_;
}
