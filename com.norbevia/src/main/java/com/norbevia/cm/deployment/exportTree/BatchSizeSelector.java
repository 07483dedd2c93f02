package com.norbevia.cm.deployment.exportTree;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Helper class selects the right batch size for the given class
 * based on the class and the settings in the Advanced Settings file.
 * <p>
 * For example, if the batch size is set to 200 through the AdvancedSettings
 *  but the class Folder has a batch size of 5000 the Folder batch size returned
 *  will be 5000.
 *  </p>
 *
 */
public class BatchSizeSelector
{
    private int defaultSize;
    private HashMap<CMObjectClass, Integer> perClass;

    /**
     * Construct a helper with the specified default batch size
     *
     * @param defaultVal default batch size
     *
     * @throws CMException declared for subclasses; not thrown here
     */
    public BatchSizeSelector(int defaultVal) throws CMException
    {
        defaultSize = defaultVal;
    }

    /**
     * Construct a helper with default batch size
     * and per-class batch size details parsed from the AdvancedSettings
     *
     * @param classes a CMObjectClasses object of a store
     *
     * @throws CMException when the per-class batch size details in the
     *                     AdvancedSettings are not valid.
     */
    public BatchSizeSelector(CMObjectClasses classes) throws CMException
    {
        defaultSize = AdvancedSettings.TREEEXPORT_BATCHSIZE;
        // A non-positive configured size falls back to the database inline object limit.
        if (defaultSize <= 0)
            defaultSize = CMDbConnection.getMaxObjectsInline();
        initPerClassMap(AdvancedSettings.TREEEXPORT_BATCHSIZE_PERCLASS, classes);
    }

    protected void initPerClassMap(String value, CMObjectClasses classes) throws CMException
    {
        // Without a positive default or a non-empty setting the map stays null, so every class
        // gets the default size.
        if (defaultSize <= 0 || value == null || value.length() == 0)
            return;
        perClass = new HashMap<CMObjectClass, Integer>();
        try
        {
            // The format is groups split by ';', each "name,name,...:size"; for example
            // "folder,report:5000;query:100" maps folder and report to 5000 and query to 100.
            List<String> classGroups = CMStringUtils.split(value, ';');
            for (String classGroup : classGroups)
            {
                int n = classGroup.indexOf(':');
                // A group with no ':' is malformed; it is rethrown below as the setting error.
                if (n == -1)
                    throw new IllegalArgumentException();
                // A non-numeric size throws NumberFormatException, which the catch below also
                // turns into the setting error.
                Integer size = Integer.valueOf(classGroup.substring(n + 1));
                List<String> clss = CMStringUtils.split(classGroup.substring(0, n), ',');
                for (String clsname : clss)
                {
                    CMObjectClass cls = classes.getClassByName(clsname, true);
                    // Unknown class names are rejected rather than ignored, so a typo fails the
                    // whole setting.
                    if (cls == null)
                        throw new IllegalArgumentException();
                    // A class named in more than one group keeps the size from the last group.
                    perClass.put(cls, size);
                }
            }
        }
        catch (Exception e)
        {
            // Any parse failure reports the whole raw setting value, not the group that failed.
            throw getError(value);
        }
    }

    protected CMException getError(String value)
    {
        return new CMException( "cmInvalidValueForAdvancedSetting",
                                new CMException.Parm("name", "TREEEXPORT_BATCHSIZE_PERCLASS"),
                                    new CMException.Parm("value", value));
    }

    /**
     * Return the appropriate batch size for the class specified
     *
     * @param cls an object class
     *
     * @return batch size
     */
    public int getBatchSize(CMObjectClass cls)
    {
        if (cls == null || perClass == null)
            return defaultSize;
        Integer size = perClass.get(cls);
        // Classes without their own size use the default, even if the per-class map exists.
        return size == null ? defaultSize : size.intValue();
    }

    /**
     * Returns true if per-class batch size is set for the specified class.
     *
     * @param cls given object class
     *
     * @return true if the batch size value for class is set.
     */
    public boolean isClassBatchSizeSet(CMObjectClass cls)
    {
        return perClass != null && perClass.containsKey(cls);
    }
}
