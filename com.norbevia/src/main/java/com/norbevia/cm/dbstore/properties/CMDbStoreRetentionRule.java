package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMRetentionRule;

/**
 * Container for a retention rule
 */
public class CMDbStoreRetentionRule implements CMRetentionRule {

    /**
     * Creates a non-optional retention rule.
     */
    public CMDbStoreRetentionRule(CMObjectClass objectClass, CMProperty property, int maxObjects, String maxDuration){
    	this(objectClass, property, maxObjects, maxDuration, false);
    }
    
    /**
     * Creates a retention rule.
     */
    public CMDbStoreRetentionRule(CMObjectClass objectClass, CMProperty property, int maxObjects, String maxDuration, boolean isOptional) {
        this.maxObjects = maxObjects;
        this.property = property;
        this.objectClass = objectClass;
        this.maxDuration = maxDuration;
        this.isOptional = isOptional;
    }


    /**
     * @see com.norbevia.cm.properties.CMRetentionRule#getMaxObjects
     */
    public int getMaxObjects(){
        return maxObjects;
    }

    /**
     * @see com.norbevia.cm.properties.CMRetentionRule#getMaxDuration
     */
    public String getMaxDuration(){
        return maxDuration;
    }


    /**
     * @see com.norbevia.cm.properties.CMRetentionRule#getObjectClass
     */
    public CMObjectClass getObjectClass(){
        return objectClass;
    }


    /**
     * @see com.norbevia.cm.properties.CMRetentionRule#getProperty
     */
    public CMProperty getProperty(){
        return property;
    }

    /**
     * @see CMRetentionRule#isOptional
     */
    public boolean isOptional(){
    	return isOptional;
    }

    /**
     * @see CMProperty#getXMLContent
     */
    public String getXMLContent(CMProperty prop) {
        return CMPropertyTypeRender.renderRetentionRuleAsXML (this);
    }

    /**
     * Return the type of the object.
     *
     * @return BIBUS_RETENTIONRULEARRAY
     */
    public CMPropertyTypes.Type getType(){
        return CMPropertyTypes.BIBUS_RETENTIONRULEARRAY;
    }


    /**
     * Override equals().
     *
     * Retention rules are equal if the object classes and properties are identical, and the maximum
     * object count and maximum duration are identical
     *
     * @param o object to be compared with
     * @return true if they are equal, otherwise false
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CMRetentionRule))
        	return false;
        CMRetentionRule other = (CMRetentionRule) o;
        // Class and property are compared by identity while hashCode uses their names, so distinct
        // instances with the same name are unequal but may share a hash. isOptional is not
        // compared.
        return objectClass == other.getObjectClass () && property == other.getProperty() && 
               maxObjects == other.getMaxObjects() && (maxDuration == null ? other.getMaxDuration() == null : maxDuration.equals(other.getMaxDuration()));	
    }

    /**
     * Override hashCode()
     *
     * Uses object classes, properties and constraint values to calculate the hash value.
     *
     * @return the hash code of the object
     */
    public int hashCode(){
        int hashcode = maxObjects;
        // Multiply-by-31 mixing in order: maxObjects, duration, class name, property name.
        hashcode = hashcode * 31 + ( maxDuration == null ? 0 : maxDuration.hashCode());
        // Throws NullPointerException when objectClass or property is null, even though equals
        // tolerates only a null duration.
        hashcode = hashcode * 31 + objectClass.getName().hashCode ();
        hashcode = hashcode * 31 + property.getName().hashCode();
        return hashcode;
    }


    /**
     * The object class that the rule applies to.
     */
    private CMObjectClass objectClass;


    /**
     * The property that the rule applies to.
     */
    private CMProperty property;


    /**
     * The maximum number of objects to keep, with -1 indicating no maximum.
     */
    private int maxObjects = -1;


    /**
     * The duration after which objects will be deleted.
     */
    private String maxDuration;

    private boolean isOptional;
}
