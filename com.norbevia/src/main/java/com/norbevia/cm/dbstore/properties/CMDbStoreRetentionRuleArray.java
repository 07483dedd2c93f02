package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;

import java.util.ArrayList;

/**
 * Represents an array of retention rules
 */

public class CMDbStoreRetentionRuleArray implements CMRetentionRuleArray {


    /**
     * Create a new rule array
     */
    public CMDbStoreRetentionRuleArray(){

    }


    /**
     * @see com.norbevia.cm.properties.CMRetentionRuleArray#getRule
     */
    public CMRetentionRule getRule(CMObjectClass objectClass){
        // First match in insertion order wins. Subclass matching makes a rule for a parent class
        // apply to its children.
        for (CMRetentionRule rule : rules_){
            if (objectClass.subclassof(rule.getObjectClass()))
                return rule;
        }
        return null;
    }


    /**
     * @see com.norbevia.cm.properties.CMRetentionRuleArray#getRule
     */
    public CMRetentionRule getRule(int index){
        return rules_.get(index);
    }


    /**
     * @see CMPropertyArray#getSize
     */
    public int getSize() {
        return rules_.size();
    }


    /**
     * @see CMProperty#getXMLItemContent
     */
    public String  getXMLItemContent(int index, CMProperty prop, int nTabs) {
        return CMPropertyTypeRender.renderRetentionRuleAsXML (rules_.get(index));
    }



    /**
    * @see com.norbevia.cm.properties.CMPropertyArray#add
    */
    public void add (Object item){
        rules_.add((CMRetentionRule) item);
    }

    /**
     * @see CMPropertyArray#getItem(int)
     */
    public Object getItem(int index){
        return rules_.get(index);
    }

    /**
    * Return the type of the object.
    *
    * @return BIBUS_RETENTIONRULEARRAY
    */
    public CMPropertyTypes.Type getType(){
        return CMPropertyTypes.BIBUS_RETENTIONRULEARRAY;
    }
    
	
    public Object removeItem(int i) {return rules_.remove(i);}
	
	/**
	 * Test if the two array are equal.
	 * 
	 * the retention rule array is equal if the size and the content has the same elements 
	 * 
	 * @param o object to be compared with
	 * @return true if they are  equal, otherwise false
	 *
	 */
	public boolean equals(Object o) {
		
		// test type first
		if(!(o instanceof CMDbStoreRetentionRuleArray)) return false;
		
		// The type test comes first, so comparing with null returns false.
		if(o==this) return true;
		
		CMDbStoreRetentionRuleArray other = (CMDbStoreRetentionRuleArray) o;	
		
		// test size 
		if(other.getSize()!=rules_.size()) return false;
		
		// test all elements
		for (CMRetentionRule rule : rules_) {
            // Do we have this object class in the other array
            CMObjectClass cls = rule.getObjectClass ();
            boolean found = false;
            // Rules are matched by object class identity. Duplicate classes require all matching
            // entries to be equal.
            for (CMRetentionRule otherRule : other.rules_) {
                if (otherRule.getObjectClass() == cls) {
                    found = true;
                    if (!otherRule.equals (rule)) return false;
                }
            }
            // Sizes are equal and every class is checked one way only. Duplicates can make arrays
            // with different class sets compare equal.
            if (!found) return false;
        }
        return true;	
	}

    /**
     * the requested rules
     */
    private ArrayList<CMRetentionRule> rules_ = new ArrayList<CMRetentionRule>();


}
