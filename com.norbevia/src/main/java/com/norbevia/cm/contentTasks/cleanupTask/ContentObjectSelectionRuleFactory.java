package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMRetentionRule;

import java.util.ArrayList;
import java.util.Set;

/**
 * Turns object class choices into selection rules, using the class model it is given to resolve
 * containment.
 */
public class ContentObjectSelectionRuleFactory
{
    private final CMObjectClasses cmObjectClasses;

    /** CTOR */
    public ContentObjectSelectionRuleFactory(CMObjectClasses cmObjectClasses)
    {
        this.cmObjectClasses = cmObjectClasses;
    }

    /**
     * Creates a selection rule for a single object class
     * 
     * @return The created rule
     */
    public ContentObjectSelectionRule createObjectClassSelectionRule(String objectClassName)
    {
        String predicate = ContentObjectSelectionRule.getPredicateForObjectClass(objectClassName);
        return new ContentObjectSelectionRule(predicate);
    }

    /**
     * Creates a selection rule for a vector of object classes
     * 
     * @return The created rule
     */
    public ContentObjectSelectionRule createObjectClassSelectionRule(String[] objectClassNames)
    {
        String predicate = ContentObjectSelectionRule.getPredicateForObjectClasses(objectClassNames);
        return new ContentObjectSelectionRule(predicate);
    }

    /**
     * Creates a selection rule for all classes, not in the skip set, that can directly contain one of the child
     * classes.
     */
    public IContentObjectSelectionRule createSelectionRuleForParentClasses(CMObjectClass[] childClasses, Set<CMObjectClass> skipList)
    {
        // No candidate parents gives a rule that matches nothing, since an empty predicate would
        // not express that.
        ArrayList<CMObjectClass> parentClasses = findParentClasses(childClasses, skipList);
        if (parentClasses.isEmpty())
        {
            return new NoObjectsContentObjectSelectionRule();
        }
        else
        {
            String[] classNames = objectClassesListToNamesArray(parentClasses);
            String predicate = ContentObjectSelectionRule.getPredicateForObjectClasses(classNames);
            return new ContentObjectSelectionRule(predicate);
        }
    }

    private ArrayList<CMObjectClass> findParentClasses(CMObjectClass[] childClasses, Set<CMObjectClass> skip)
    {
        ArrayList<CMObjectClass> result = new ArrayList<CMObjectClass>();
        // A class is added at most once, in getAllClasses order, even when it can hold several of
        // the children.
        for (CMObjectClass cls : this.cmObjectClasses.getAllClasses())
        {
            if (!skip.contains(cls))
            {
                for (CMObjectClass child : childClasses)
                {
                    if (cls.isValidChildClass(child))
                    {
                        result.add(cls);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Create a selection rule for all classes that can directly or indirectly contain one of the child classes,
     * keeping only those that are valid children of every parent class and dropping the excluded classes.
     * 
     * @return The created rule
     * 
     */
    public IContentObjectSelectionRule createSelectionRuleForAscendantClasses(CMObjectClass[] childClasses, CMObjectClass[] parentClasses, CMObjectClass[] excludeClasses)
    {
        // The first step is to collect all classes that can contain
        // those specified, directly or indirectly.
        ArrayList<CMObjectClass> allClassesArray = findAllAscendantClasses(childClasses);

        // Second, keep only those that are valid children of all parent classes.
        filterByParentClasses(allClassesArray, parentClasses);

        // Third, drop the excluded classes.
        excludeClassesFromArray(allClassesArray, excludeClasses);

        // Every class may have been filtered out; the empty case gets the match-nothing rule, as
        // "[]" would not mean that.
        if (allClassesArray.size() <= 0)
        {
            return new NoObjectsContentObjectSelectionRule();
        }

        String[] classNames = objectClassesListToNamesArray(allClassesArray);
        String predicate = ContentObjectSelectionRule.getPredicateForObjectClasses(classNames);
        return new ContentObjectSelectionRule(predicate);
    }

    /**
     * Removes from allClassNamesArray every class that is not a valid child of each parent class.
     * 
     * @param allClassNamesArray
     *            The array of all classes that are some ascendent of the target children specification.
     * @param parentClasses
     *            The set of all parent classes.
     */
    private void filterByParentClasses(ArrayList<CMObjectClass> allClassNamesArray, CMObjectClass[] parentClasses)
    {
        // Each parent pass can only narrow the list, so the result satisfies every parent; an
        // empty parentClasses leaves it unchanged.
        for (int i = 0; i < parentClasses.length; i++)
        {
            // Walks backwards so that remove(c) does not shift elements still to be visited.
            for (int c = allClassNamesArray.size() - 1; c >= 0; c--)
            {
                CMObjectClass objectClass = allClassNamesArray.get(c);
                if (!parentClasses[i].isValidChildClass(objectClass))
                {
                    allClassNamesArray.remove(c);
                }
            }
        }
    }

    /**
     * This method removes the classes whose names match one of the excluded classes.
     * 
     * @param allClassNamesArray
     *            The array of all classes that are some ascendent of the target children specification.
     * @param excludeClasses
     *            The set of all exclude classes.
     */
    private void excludeClassesFromArray(ArrayList<CMObjectClass> allClassNamesArray, CMObjectClass[] excludeClasses)
    {
        for (int i = 0; i < excludeClasses.length; i++)
        {
            // Walks backwards for the same reason. Matching is by name, not identity, so an
            // equal-named class is dropped even when it is another instance.
            for (int c = allClassNamesArray.size() - 1; c >= 0; c--)
            {
                String className = allClassNamesArray.get(c).getName();
                if (excludeClasses[i].getName().equals(className))
                {
                    allClassNamesArray.remove(c);
                }
            }

        }
    }

    /**
     * Collect all classes that can directly or indirectly contain one of the provided classes.
     * 
     * @param childClasses
     *            The array of initial classes to start the search from.
     */
    private ArrayList<CMObjectClass> findAllAscendantClasses(CMObjectClass[] childClasses)
    {
        // A breadth-first walk up the containment graph: each round finds the containers of the
        // previous round's new classes.
        ArrayList<CMObjectClass> allClassesArray = new ArrayList<CMObjectClass>();
        ArrayList<CMObjectClass> childrenClassArray = new ArrayList<CMObjectClass>();
        ArrayList<CMObjectClass> parentClassArray = new ArrayList<CMObjectClass>();

        int c = 0;
        for(c = 0; c < childClasses.length; c++)
        {
            childrenClassArray.add(childClasses[c]);
        }

        CMObjectClass[] allClasses = this.cmObjectClasses.getAllClasses();
        // Ends once a round adds nothing new. The contains check in isInObjectClassArray stops
        // cycles in the containment graph from looping forever.
        while(childrenClassArray.size() > 0)
        {
            for(int i = 0; i < allClasses.length; i++)
            {
                boolean isValidParent = false;
                // Stops at the first child this class can contain, since one match is enough.
                for (c = 0; !isValidParent && c < childrenClassArray.size(); c++)
                {
                    if (allClasses[i].isValidChildClass(childrenClassArray.get(c)))
                    {
                        isValidParent = true;
                    }
                }
                
                // A starting child class is itself collected only if it can contain some class
                // already in the frontier.
                if (isValidParent && !isInObjectClassArray(allClassesArray, allClasses[i]))
                {
                    parentClassArray.add(allClasses[i]);
                    allClassesArray.add(allClasses[i]);
                }
            }
                
            // Only classes added in this round become the next frontier, so each class is expanded
            // once.
            childrenClassArray.clear();
            childrenClassArray.addAll(parentClassArray);
            parentClassArray.clear();
        }
        return allClassesArray;
    }

    private boolean isInObjectClassArray(ArrayList<CMObjectClass> allClassesArray, CMObjectClass objectClass)
    {
        // Uses equals on CMObjectClass, a linear scan.
        return allClassesArray.contains(objectClass);
    }

    /**
     * Translates a list of object classes into an array of their names.
     */
    public String[] objectClassesListToNamesArray(ArrayList<CMObjectClass> objectClasses)
    {
        String[] classNames = new String[objectClasses.size()];
        for (int i = 0; i < classNames.length; i++)
        {
            classNames[i] = objectClasses.get(i).getName();
        }
        return classNames;
    }
    
    /** creates the selection rule for Content objects matching a specified Retention Rule */
    public IContentObjectSelectionRule createRetentionSelectionRule(CMRetentionRule retentionRule)
    {
        return new RetentionContentObjectSelectionRule(retentionRule);
    }

}
