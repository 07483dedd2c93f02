package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.util.CMSOAPWriter;

public class CMDbStoreLocalizedString implements CMLocalizedString
{
private CMStringLocale locale_;
private String value_;
private boolean isDefault_;
private boolean isDefaultForMappedLocale_;

	public CMDbStoreLocalizedString(CMStringLocale locale, String value, boolean isDefault, boolean isDefaultForMappedLocale) {
		locale_ = locale;
		value_ = value;
		isDefault_ = isDefault;
		isDefaultForMappedLocale_ = isDefaultForMappedLocale;
		// The null check runs after the fields are set, but the exception still prevents the
		// object from being created.
		if (locale_ == null)
			throw new NullPointerException ("CMStringLocale is null");
	}

	public CMDbStoreLocalizedString(CMStringLocale locale, String value) {
		this (locale, value, false, false);
	}

    /**
     * Get the CM type associated to this value
     */
    public CMPropertyTypes.Type getType(){
    	 return CMPropertyTypes.BIBUS_MULTILINGUALSTRING;
    	}

    /**
     * Get the locale associated to this value
     *@return the locale
     */
	public CMStringLocale getLocale(){
		return locale_;
		}

	public CMStringLocale getMappedLocale(){
		// A mapped ID of -1 means this locale has no mapped locale. The cast means the locale must
		// be a CMDbStoreStringLocale.
		short localeID = ((CMDbStoreStringLocale) locale_).getMappedID();
		if (localeID == -1) 
			return null;
		else
			return CMDbStoreStringLocales.findLocale(localeID);
	}
	
    /**
     * Get the value of the localized string
	 * @return the value
     */
	public String getValue(){ 
		return value_;
	}

    /**
     * Indicates whether this value is the default for this property
     */
	public boolean isDefault(){ return isDefault_; }

    /**
     * Indicates whether this value is the default for the mapped locale
     */
	public boolean isDefaultForMappedLocale(){ return isDefaultForMappedLocale_; }

    /**
     * Set whether this value is the default for this property
     */
	public void isDefault(boolean isDefault) { isDefault_ = isDefault;}

    /**
     * Set whether this value is the default for the mapped locale
     */
	public void isDefaultForMappedLocale(boolean isDefault) { isDefaultForMappedLocale_ = isDefault;}
   
	public int getLocaleIDForCache() {
		CMDbStoreStringLocale locale = (CMDbStoreStringLocale)locale_;
		int value = locale.getInternalID();
		// The cache key packs several values into one int: bit 0 holds isDefault in place of the
		// lowest internal-ID bit, and when this is the default for its mapped locale, the mapped
		// ID is ORed in from bit 16. For example, internal ID 6 with isDefault set and mapped ID 3
		// gives (6 | 1) | (3 << 16) = 196615.
		value &= 0xFFFFFFFE;
		value |= (isDefault()?1 : 0); 
		if (isDefaultForMappedLocale_) {
			value |= (locale.getMappedID() << 16);
		}
		return value;
	}
    
    /**
     * Get the XML formatted value for this CMType object.
     * @param  src  the CMProperty that contains this value
     */
    public String getXMLContent(CMProperty src) {
		return getXMLContent();
	}
    public String getXMLContent() {
		return CMPropertyTypeRender.renderLocalizedStringAsXML(locale_,value_); 
	}

	/**
	 * Output this value to the CMSOAPWriter as a floating item of this property
	 * @param wrt the SOAP writer
	 * @param prop the property that contains this value
	 */
	public void writeTo(CMSOAPWriter wrt, CMProperty prop) {
		// A null locale or value gives an empty element rather than a missing one, so the output
		// always has both elements.
		wrt.element("locale").type(CMPropertyTypes.XML_STRING);
		if (locale_!=null)
			wrt.text(locale_.getLocaleID());
		wrt.end();	
		wrt.element("value").type(CMPropertyTypes.XML_STRING);
		if (value_!=null)
			wrt.text(value_);
		wrt.end();	
		
	}

	/**
	 * a function to decide if two CMLocalizedString are identical. it returns true when both have the same locale and the same value
	 * @param compareTo: the CMLocalizedString to compare with this one
	 * @return true whether the two CMLocalizedString are identical, false otherwise
	 */
	public boolean isIdenticalTo(CMLocalizedString compareTo)
	{
		// Throws if value_ is null; only locale IDs and values are compared, not the default
		// flags.
		if (locale_.getLocaleID().equals(compareTo.getLocale().getLocaleID()) &&
			  value_.equals(compareTo.getValue()))
			return true;
		else
			return false;
	}

}
