/*
 * Wraps one XML element as an array property value whose items are that element's child elements.
 * Size, item lookup and per-item XML all read the wrapped element's child list, and each treats a
 * null child list as an empty array.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cmutils.xml.XMLUtils;

public class CMDbStoreArrayXMLValue implements CMArrayPropertyValue {

	private XMLElement value_;
	public CMDbStoreArrayXMLValue (XMLElement value) {
		value_ = value;
	}

	public int getSize () {
		if (value_.children_ == null) {
			return 0;
		} else {
			return value_.children_.size();
		}
	}
	
	public Object getItem (int index) {
		if (value_.children_ == null) {
			return null;
		} 
		return value_.children_.get(index);
	}

	public void add (Object item) {
		;
	}

	
	public Object removeItem (int i) {
		return null;
	}
	

    /**
     * A child that has its own children is rendered as full XML markup. A leaf child yields its
     * text value XML-encoded. A leaf with no value yields an empty string rather than null.
     */
    public String getXMLItemContent(int index, CMProperty prop, int nTabs) {
		if (value_.children_ == null) {
			return null;
		}
		XMLElement el = value_.children_.get(index);
		if (el.hasChildren()) {
		    return el.makeXML("",false,false,false);
		} else if (el.value_ != null) {
		    return XMLUtils.encode(el.value_);
		}
		return "";
    }
    /**
     * @return the entire array as a string containing all the values, each value in its element
     * e.g. <C:item><Reference> ... <C:item><C:item>...
     */
    public String getAllXMLContent() {
    		// Renders the wrapped element itself together with its children, using the same
    		// makeXML arguments as the per-item rendering above.
    		return value_.makeXML("",false,false,false);
    }

	public CMPropertyTypes.Type getType() {
		return CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY;
	}
	
	public XMLElement getElement() {
		return value_;
	}
}
