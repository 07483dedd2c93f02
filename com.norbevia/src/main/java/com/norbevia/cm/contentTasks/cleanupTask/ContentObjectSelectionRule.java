package com.norbevia.cm.contentTasks.cleanupTask;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class encapsulates the logic required to construct a predicate /search-path for selecting a set of objects.
 * 
 * Instances of this class are normally created by the ContentObjectSelectionRuleFactory since it contains the properties
 * and class definitions etc.
 * 
 * The created select rule can then be used by a ContentFiltter to obtain the acutual set of object.
 * 
 */
public class ContentObjectSelectionRule implements IContentObjectSelectionRule
{
    public static final String EQUALS = "=";
    public static final String NOT = "!";
    public static final String AT = "@";
    public static final String SINGLE_QUOTE = "'";
    public static final String PREDICATE_OPEN_BRACKET = "[";
    public static final String PREDICATE_CLOSE_BRACKET = "]";
    public static final String PREDICATE_OR = " or ";
    public static final String PREDICATE_AND = " and ";
    public static final String OBJECT_CLASS_PROPERTY_NAME = "objectClass";

    /**
     * The rule text, grown in place by appendSearchPathPredicate; it is never re-parsed or
     * validated.
     */
    private String predicate;

    /** CTORs */
    /** construct with a rule either as a finished rule of a building one */
    public ContentObjectSelectionRule(String predicate)
    {
        this.predicate = predicate;
    }

    /** get the Search Path Predicate */
    public String getSearchPathPredicate()
    {
        return this.predicate;
    }

    /** append to Search Path */
    public void appendSearchPathPredicate(String predicateAppend)
    {
        // Plain concatenation: a null starting predicate yields the text "null" followed by the
        // appended part, and no separator is added.
        this.predicate = this.predicate + predicateAppend;
    }

    /** Get a property specifier part of rule */
    public static String getPredicateConditionForProperty(String propertyName, String propertyValue)
    {
        // Values go in between single quotes unescaped, so a value that holds a quote ends the
        // literal early. Example: ("name","a") gives @name='a'.
        return AT + propertyName + EQUALS + SINGLE_QUOTE + propertyValue + SINGLE_QUOTE;
    }

    /** Get a property specifier part of rule */
    public static String getNotPredicateConditionForProperty(String propertyName, String propertyValue)
    {
        // The negation is written as "!=", giving @name!='a'.
        return AT + propertyName + NOT + EQUALS + SINGLE_QUOTE + propertyValue + SINGLE_QUOTE;
    }

    /** Get a predicate part of rule adapting a single object class */
    public static String getPredicateConditionForObjectClass(String objectClassName)
    {
        return getPredicateConditionForProperty(OBJECT_CLASS_PROPERTY_NAME, objectClassName);
    }

    /** Get a predicate from a single object class */
    public static String getPredicateForObjectClass(String objectClassName)
    {
        return PREDICATE_OPEN_BRACKET + getPredicateConditionForObjectClass(objectClassName) + PREDICATE_CLOSE_BRACKET;
    }

    /** Get a predicate for a set of object classes */
    public static String getPredicateForObjectClasses(String[] objectClassNames)
    {
        // An empty array yields "[]", an empty predicate, not a rule that matches nothing; callers
        // that can reach zero classes return NoObjectsContentObjectSelectionRule instead.
        StringBuffer predicate = new StringBuffer();
        predicate.append(PREDICATE_OPEN_BRACKET);
        boolean firstCondition = true;
        // Conditions are OR-joined in array order, so ["a","b"] gives [@objectClass='a' or
        // @objectClass='b'].
        for (int i = 0; i < objectClassNames.length; i++)
        {
            if (!firstCondition)
            {
                predicate.append(PREDICATE_OR);
            }
            predicate.append(getPredicateConditionForObjectClass(objectClassNames[i]));
            firstCondition = false;
        }
        predicate.append(PREDICATE_CLOSE_BRACKET);
        return predicate.toString();
    }

    /** Get a predicate for a single property value */
    public static String getPredicateForProperty(String propertyName, String propertyValue)
    {
        return PREDICATE_OPEN_BRACKET + getPredicateConditionForProperty(propertyName, propertyValue) + PREDICATE_CLOSE_BRACKET;
    }

    /** build Property OR Predicate from Values list */
    public static String getORPredicateForPropertyValues(String propertyName, ArrayList<String> propertyValues)
    {
        // An empty list likewise yields "[]"; a null list throws NullPointerException.
        StringBuffer predicate = new StringBuffer();
        predicate.append(PREDICATE_OPEN_BRACKET);
        boolean firstCondition = true;
        Iterator<String> valuesIt = propertyValues.iterator();
        while (valuesIt.hasNext())
        {
            if (!firstCondition)
            {
                predicate.append(PREDICATE_OR);
            }
            String formatPredicate = getPredicateConditionForProperty(propertyName, valuesIt.next());
            predicate.append(formatPredicate);
            firstCondition = false;
        }
        predicate.append(PREDICATE_CLOSE_BRACKET);
        return predicate.toString();
    }

    /** build Property AND-NOT Predicate from Values list */
    public static String getANDPredicateForNotPropertyValues(String propertyName, ArrayList<String> propertyValues)
    {
        // Each value is excluded and the conditions are AND-joined, so ["a","b"] gives [@name!='a'
        // and @name!='b'].
        StringBuffer predicate = new StringBuffer();
        predicate.append(PREDICATE_OPEN_BRACKET);
        boolean firstCondition = true;
        Iterator<String> valuesIt = propertyValues.iterator();
        while (valuesIt.hasNext())
        {
            if (!firstCondition)
            {
                predicate.append(PREDICATE_AND);
            }
            String formatPredicate = getNotPredicateConditionForProperty(propertyName, valuesIt.next());
            predicate.append(formatPredicate);
            firstCondition = false;
        }
        predicate.append(PREDICATE_CLOSE_BRACKET);
        return predicate.toString();
    }
}
