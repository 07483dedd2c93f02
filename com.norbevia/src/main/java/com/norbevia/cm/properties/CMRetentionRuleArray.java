package com.norbevia.cm.properties;

/**
 * This interface defines the methods supported by an array of retention rule values.
 */
public interface CMRetentionRuleArray extends CMArrayPropertyValue
{
    /**
     * This method finds the first rule with the discriminated objectClass.
     *
     * @param objClass the object class to use
     * @return the rule or null, if no rule was found
     */
    public CMRetentionRule			getRule(CMObjectClass objClass);

    /**
     * This method returns the i-th rule of this array.
     *
     * @param index the zero-based array index
     * @return the i-th rule
     */
    public CMRetentionRule			getRule(int index);
}
