/*
 * Builds one namespace record from a list of XML property nodes. It picks out objectClass,
 * defaultName, namespaceType, capabilities, and an ID derived from searchPath. Nodes with any
 * other name are ignored, and fields with no matching node stay null.
 */
package com.norbevia.cm.cam.admin;

import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.util.CMCAMIDHelper;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AAAObjProps {
	public String sID = null;
	public String sDefaultName = null;
	public ArrayList<String> caps = null;
	public String accmanClass = null;
	/**
	 * The constructor never assigns this, so it stays NULL unless a caller sets it.
	 */
	public AAANamespaceFormatURI nsFormatURI = AAANamespaceFormatURI.NULL;
	public String namespaceType = null;
	@Override
	public String toString()
	{
		return "{"+sID+","+sDefaultName+","+caps+","+accmanClass+"}";
	}
	
	public AAAObjProps(NodeList props)
	{
		for (int ixmlProp = 0; ixmlProp < props.getLength(); ixmlProp++) 
		{
			Node propNode = props.item(ixmlProp);
			String nodeName = propNode.getNodeName();
			Node valueNode = propNode.getFirstChild();
			// Every property node needs a child whose own first child holds the text, even for
			// names that are ignored; a node with no child throws NullPointerException here.
			Node valueTextNode = valueNode.getFirstChild();
			if (nodeName.equals("objectClass"))
				accmanClass = valueTextNode.getNodeValue();
			else if (nodeName.equals("searchPath"))
			{
				// derive the CAMID from the search path
				String sNamespacePath = valueTextNode.getNodeValue();
				sID = CMCAMIDHelper.CAMIDFromSearchPath(sNamespacePath);
			}
			else if (nodeName.equals("defaultName"))
				sDefaultName = valueTextNode.getNodeValue();
			else if (nodeName.equals("namespaceType"))
				namespaceType = valueTextNode.getNodeValue();
			else if (nodeName.equals("capabilities"))
			{
				// Capabilities are parsed from the value node itself, not from its text child.
				caps = AccMan.parseCapabilitesValue(valueNode);
			}
			
		}
	}
	
}
