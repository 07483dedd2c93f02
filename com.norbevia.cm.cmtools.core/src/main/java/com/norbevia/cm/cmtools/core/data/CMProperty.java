package com.norbevia.cm.cmtools.core.data;

import org.dom4j.Element;

/**
 * This class is relatively simple. It contains the name value of a property along with the type information of the
 * property.
 * 
 */
public class CMProperty {
    private String m_name;
    private String m_value;
    private String m_propertyType;
    private String m_valueType;
    private boolean m_isComplex = false;
    private Element xml;

    /**
     * Constructs a simple property where the m_value is completely set as the prop object is initialized.
     * 
     * @param propertyName
     *            The name of the property
     * @param value
     *            The value of the property
     * @param propertyType
     *            The type of the property
     * @param valueType
     *            The value type of the property
     */
    @SuppressWarnings("unchecked")
    public CMProperty(String propertyName, String value, String propertyType, String valueType, Element xml) {
        m_name = propertyName;
        m_value = value;
        m_propertyType = propertyType;
        m_valueType = valueType;
        // The element is stored as given, possibly null; toString() does not include it.
        setXML(xml);
    }
    
    /**
     * Copy constructor: the strings and the XML element are shared with the source, not
     * duplicated, so editing the element affects both properties.
     */
    public CMProperty(CMProperty basedOn) {
    	this(basedOn.getName(), basedOn.getValue(), basedOn.getPropertyType(), basedOn.getValueType(), basedOn.getXML());
    	// The complex flag is not a constructor argument, so it has to be copied separately here.
    	setComplex(basedOn.isComplex());
    }

    public void setXML(Element xml) {
        this.xml = xml;
    }

    public Element getXML() {
        return xml;
    }

    /**
     * Get the name of this property
     * 
     * @return
     */
    public String getName() {
        return m_name;
    }

    /**
     * Set the name of this property
     * 
     * @param name
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Get the value of this property
     * 
     * @return
     */
    public String getValue() {
        return m_value;
    }

    /**
     * Set the value of this property
     * 
     * @param value
     */
    public void setValue(String value) {
        m_value = value;
    }

    /**
     * Get the type of this property
     * 
     * @return
     */
    public String getPropertyType() {
        return m_propertyType;
    }

    /**
     * Set the type of this property
     * 
     * @param propertyType
     */
    public void setPropertyType(String propertyType) {
        m_propertyType = propertyType;
    }

    /**
     * get the type of the values in this property
     * 
     * @return
     */
    public String getValueType() {
        return m_valueType;
    }

    /**
     * set the type of the values in this property
     * 
     * @param valueType
     */
    public void setValueType(String valueType) {
        m_valueType = valueType;
    }

    /**
     * set this property as a complex property
     * 
     * @param isComplex
     */
    public void setComplex(boolean isComplex) {
        m_isComplex = isComplex;
    }

    /**
     * Is this a complex property
     * 
     * @return
     */
    public boolean isComplex() {
        return m_isComplex;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @SuppressWarnings("unchecked")
    public String toString() {
        // Null fields print as "null" because StringBuffer appends them that way.
        StringBuffer buf = new StringBuffer();

        buf.append("name: ").append(m_name).append("\n").append("value: ").append(m_value).append("\n")
                .append("property type: ").append(m_propertyType).append("\n").append("value type: ")
                .append(m_valueType);

        return buf.toString();
    }
}
