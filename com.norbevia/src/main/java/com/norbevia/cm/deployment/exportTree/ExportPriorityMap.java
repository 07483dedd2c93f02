/*
 * Ranks object classes by how far below the root class they can sit. The root class starts at the
 * class count and each containment step lowers the rank by one. A class reached by several paths
 * keeps its lowest rank. The map is filled once in the constructor and then only read.
 */
package com.norbevia.cm.deployment.exportTree;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;

import java.util.HashMap;

public class ExportPriorityMap
{
    private HashMap<CMObjectClass, Integer> map;
    private int minPriority = Integer.MAX_VALUE;
    private int maxPriority = 0;

    private ExportPriorityMap(CMObjectClasses classes)
    {
        map = new HashMap<CMObjectClass, Integer>(300);
        // Throws IllegalStateException unless the folder class accepts agentDefinition children.
        sanityCheck(classes);
        int priority = classes.getAllClasses().length;
        CMObjectClass root = classes.getClassByName("root");
        setPriority(root, priority, classes);
    }

    public static ExportPriorityMap create(CMObjectClasses classes)
    {
        return new ExportPriorityMap(classes);
    }

    private void sanityCheck(CMObjectClasses classes)
    {
        CMObjectClass foldercls = classes.getClassByName("folder");
        CMObjectClass agentcls = classes.getClassByName("agentDefinition");
        if (!foldercls.isValidChildClass(agentcls))
        {
            throw new IllegalStateException("cm metadata error");
        }
    }

    private void setPriority(CMObjectClass cls, int priority, CMObjectClasses classes)
    {
        // Ranks start at the class count, so a negative rank means a containment chain longer than
        // that.
        if (priority < 0)
            throw new IllegalStateException("Object class tree contains cycles");

        Integer ip = map.get(cls);
        // Returns when the class already holds this rank or a lower one, which ends the walk on
        // repeat visits.
        if (ip != null && ip.intValue() <= priority)
            return;

        if (maxPriority < priority) maxPriority = priority;
        if (minPriority > priority) minPriority = priority;
        map.put(cls, priority);
        for (CMObjectClass child : cls.getValidChildObjectCleasses())
        {
            if (child == cls)
                continue;
            // A child that can also contain its parent keeps the parent's rank; with a parent at
            // 12, such a child stays at 12 where another child gets 11.
            if (child.isValidChildClass(cls))
                setPriority(child, priority, classes);
            else
                setPriority(child, priority - 1, classes);
        }
    }

    public int getPriority(CMObjectClass cls)
    {
        if (map.get(cls) == null)
            throw new IllegalStateException("unknown class: " + cls.getName());
        return map.get(cls).intValue();
    }

    public int getMinPriority()
    {
        return minPriority;
    }

    public int getMaxPriority()
    {
        return maxPriority;
    }
}
