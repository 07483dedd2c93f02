package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMRepositoryRule;
import com.norbevia.cm.properties.CMRepositoryRuleArray;

import java.util.ArrayList;

/**
 * Represents an array of repository rules
 */

public class CMDbStoreRepositoryRuleArray implements CMRepositoryRuleArray{
    
    
    /**
     * Create a new rule array
     */
    public CMDbStoreRepositoryRuleArray() {
        
    }
    
    /**
     * @see CMRepositoryRuleArray#getRule(CMObjectClass)
     */
    public CMRepositoryRule getRule(CMObjectClass objectClass) {
        // Rules are scanned in insertion order and the first match wins, so broader classes added
        // earlier hide later specific ones.
        int ruleIdx;
        for (ruleIdx = 0; ruleIdx != rules_.size(); ruleIdx++){
            CMRepositoryRule rule = rules_.get(ruleIdx);
            // A null objectClass argument throws here unless the list is empty.
            if (objectClass.subclassof(rule.getObjectClass()))
                return rule;
        }
        // No rule covers the class.
        return null;
    }
    
    
    /**
     * Retrieves a rule at an index in the array.
     *
     * @return the rule element.
     */
    public CMRepositoryRule getRule(int index){
        return rules_.get(index);
    }
    
    /**
     * Add a Repository Rule to the Array.
     *
     * @param item the added Repository Rule
     */
    public void add (Object item){
        // The cast makes a non-rule item fail at add time, not when it is read.
        rules_.add((CMRepositoryRule) item);
    }
    
    /**
     * @see CMPropertyArray#getItem(int)
     *
     * @param index the index of the Repository Rule to retrieve.
     * @return a CMRepositoryRule.
     */
    public Object getItem (int index) {
        return rules_.get (index);
    }
    
    /**
     * @see CMPropertyArray#getSize
     *
     * @return the size of the list.
     */
    public int getSize () {
        return rules_.size();
    }
    
    /**
     * @see CMProperty#getXMLItemContent
     */
    public String  getXMLItemContent(int index, CMProperty prop, int nTabs) {
        return CMPropertyTypeRender.renderRepositoryRuleAsXML ( rules_.get (index));
    }
    
	
	/**
	 * Later rules shift down, which changes first-match order only by taking this one out.
	 */
	public Object removeItem(int i) {return rules_.remove(i);}
	
    public CMPropertyTypes.Type getType() {
        return CMPropertyTypes.BIBUS_REPOSITORYRULEARRAY;
    }
    
    private ArrayList<CMRepositoryRule> rules_ = new ArrayList<CMRepositoryRule>();
    
    
}
