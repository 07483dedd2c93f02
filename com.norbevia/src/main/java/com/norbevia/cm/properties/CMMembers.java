package com.norbevia.cm.properties;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cmutils.xml.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Custom property Member where one can set a property member of a container object
 * 
 * Used to save a string of XML elements, each representing a member of a container object, for example
 * <Folder path="/content/foldercontent0[1]"/>
 */
public class CMMembers {
	private String membersString_;

	/**
	 * Constructor
	 * @param members is a string used for the property
	 */
	public CMMembers(String members) {
		membersString_ = members;
	}


	/**
	 * Parse out Custom Members element
	 * 
	 * @param membersElement DOM element that represents the Members
	 * @return a new CMMembers holding the parsed members
	 * @throws CMException if invalid object class specified  
	 */
	public static CMMembers parseDOMElement(Element membersElement) throws CMException {
		// Every child node is visited, but only element nodes contribute; text and comment nodes
		// are skipped.
		NodeList children = membersElement.getChildNodes();
		// Needs an execution context with a store; class names are checked against that store's
		// classes.
		CMObjectClasses classes = CMExecutionContext.get().getStore().getObjectClasses();
		StringBuffer membersString = new StringBuffer(1024);

		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Save the class name and the id or path attribute
				// of this node in the member string.
				
				String elName = node.getLocalName();
				NamedNodeMap attrs = node.getAttributes();
				CMObjectClass objectClass = classes.getClassByName(elName);
				// An unknown element name or a node without attributes rejects the whole members
				// value, not just that entry.
				if (objectClass == null || attrs == null) {
					throw new CMException("cmPropInvalidContent", new CMException.Parm("Property", CMProperty.MEMBERS.getName()));
				}
				
				// id or path is required
				Node idNode = (attrs.getNamedItem("id") == null) ? attrs.getNamedItem("path") : 
															attrs.getNamedItem("id");
				// The id attribute wins when both id and path are present; the error names id even
				// when both are missing.
				if (idNode == null) {
					throw new CMException("cmPropMissingAttr", new CMException.Parm("Property", CMProperty.MEMBERS.getName()), new CMException.Parm("Attribute", "id"));
				}
				 
				
				// Each member becomes one self-closing element such as <Folder
				// path="/content/a"/>, using the class's canonical name and the attribute's local
				// name.
				membersString.append("<");
				membersString.append(objectClass.getName());
				membersString.append(" ");
				membersString.append(idNode.getLocalName());
				membersString.append("=\"");
				// The attribute value is XML-encoded so quotes or angle brackets in a path cannot
				// break the stored string.
				membersString.append(XMLUtils.encode(idNode.getNodeValue()));
				membersString.append("\"");
				membersString.append("/>");
			}

		}		
		// No element children yields an empty string, not null.
		return new CMMembers(membersString.toString());
	}

	public String toString(){
		return membersString_;
	}

}
