package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.Comparator;

/**
 * Default concrete implementation of CMStringLocale.
 */
public class CMDbStoreStringLocale implements CMStringLocale {

	/**
	 * Creates a locale with an internal id, the id of its mapped locale and the locale string.
	 */
	public CMDbStoreStringLocale(short intId, short mappedId, String locale) {
		// The mapped id refers to another locale's internal id, which is resolved lazily through
		// CMDbStoreStringLocales.
		internalID_= intId;
		locale_= locale;
        mappedID_= mappedId;
	}
	
	/**
	 * @return the locale string.
	 */
	public String getLocaleID() {
		return locale_;
	}
	
	/**
	 * @return the internal ID.
	 */
    public short getInternalID(){
        return internalID_;
    }

    /**
     * @return A locale that maps to this locale
     */
    public CMStringLocale getMappedLocale(){
        // Resolved on every call, so changes from setMappedID take effect at once.
        return CMDbStoreStringLocales.findLocale(mappedID_);
    }

    /**
     * @return internal ID of mapped locale
     */
    public short getMappedID(){
        return mappedID_;
    }

    /**
     * Set the mapped ID of this locale.
     *
     * @param newMappedID new mapped id.
     */
    public void setMappedID(short newMappedID){
        mappedID_ = newMappedID;
    }
	/**
	 * @return property type
	 */
    public CMPropertyTypes.Type getType(){
        return CMPropertyTypes.XML_LANGUAGE;
    }

    /**
     * @return the locale string
     */
    public String toString(){
        return locale_;
    }

    /**
     * @return The escaped string version of the locale.
     */
    public String  getXMLContent(CMProperty property){
        // Encodes the locale for XML, unlike toString, which returns the raw text.
        return XMLUtils.encode (locale_);
    }

    /**
     * Comparator which compares two CMStringLocale by their locale string
     */
    public static final Comparator NAME_COMPARATOR= new Comparator() {
        public int compare(Object lhs, Object rhs) {
            CMDbStoreStringLocale leftLocale= (CMDbStoreStringLocale)lhs;
            CMDbStoreStringLocale rightLocale= (CMDbStoreStringLocale)rhs;
            // The identity shortcut avoids the compare for the same instance. The casts reject
            // other CMStringLocale implementations.
            if (leftLocale == rightLocale) {
                return 0;
            }
            return leftLocale.locale_.compareTo(rightLocale.locale_);
        }
    };
    
    /**
     * Comparator which compares two CMStringLocale by their internal ID
     */
    public static final Comparator ID_COMPARATOR= new Comparator() {
        public int compare(Object lhs, Object rhs) {
            CMDbStoreStringLocale leftLocale= (CMDbStoreStringLocale)lhs;
            CMDbStoreStringLocale rightLocale= (CMDbStoreStringLocale)rhs;
            if (leftLocale == rightLocale) {
                return 0;
            }
            // Short values widen to int, so this subtraction cannot overflow. For example 3 - 7
            // gives -4.
            return leftLocale.internalID_ - rightLocale.internalID_;
        }
    };
	
	String locale_;
	short internalID_;
    short mappedID_;
}
