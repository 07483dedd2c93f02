/*
 * Sets or clears the expiration time on the children of a path that belong to a retention rule's
 * object class or one of its derived classes. A first query finds those objects along with their
 * creation time. Each object is then reopened by its store ID and updated either with its creation
 * time plus the rule's maximum duration, or with null when the rule has no duration. Unless
 * updateAll is set, only objects that have no expiration time yet are touched. The protected
 * getCMStoreXPath and getExpirationTimeProperty let subclasses change how the path is parsed and
 * which property the filter tests.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.contentTasks.cleanupTask.ContentObjectSelectionRule;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cmutils.date.DateUtils;
import com.norbevia.cmutils.date.Duration;

import java.util.ArrayList;
import java.util.Date;

public class ExpirationTimeUpdater implements IExpirationTimeUpdater
{
    private CMStore store;
    
    public ExpirationTimeUpdater(CMStore store)
    {
        this.store = store;
    }
    
    @Override
    public void updateExpirationTime(CMRetentionRule rule,
                                     String path,
                                     boolean updateAll)
    throws CMException
    {
        String duration = rule.getMaxDuration();
        
        // With no maximum duration the only possible change is removing expiration times, and
        // without updateAll the filter would select only objects that have none to remove.
        if (null == duration && false == updateAll)
        {
            return;
        }
        
        Date expirationDate = null;
        Date creationDate = null;

        // propNames holds the single property written; propValues is cleared and refilled for each
        // object before update.
        ArrayList<CMProperty> propNames = new ArrayList<CMProperty>();
        ArrayList<Object> propValues = new ArrayList<Object>();

        propNames.add(CMProperty.EXPIRATIONTIME);
        
        StringBuffer buf = getPathWithClassFilter(rule, path);
        
        if (false == updateAll)
        {
            // only objects without an expiration time
            buf.append("[")
               .append("not(@")
               .append(getExpirationTimeProperty().getName())
               .append(")")
               .append("]");
        }
        
        CMStorePath affectedObjectsPath = getCMStoreXPath(buf.toString());
        CMStoreQueryResults results = null;
        
        try
        {
            // Execute
            results = store.executeQuery(affectedObjectsPath,
                                         new CMProperty[] {CMProperty.CREATIONTIME},
                                         null,
                                         CMStore.OP_UPDATE,
                                         CMStore.PERM_ADMINQUERY,
                                         null);
    
            while(results.next())
            {
                // Get creation time and compute new expiration date
                Object value = results.getValue(0);
    
                // If the creation time is null while a maximum duration is set, no expiration
                // date can be computed and the object is skipped.
                if (value == null && null != duration)
                {
                    continue;
                }
                // When both value and duration are null nothing is computed, and null is written
                // below to remove the property.
                if (value != null)
                {
                    // Get date from value
                    creationDate = DateUtils.parse(value.toString());
                    
                    if (null != duration)
                    {
                        // If MaxDuration is absent, the expirationDate is empty, and will be set to null
                        Duration durationObj = new Duration(duration);
                        
                        // The duration string is parsed and added to the parsed creation time;
                        // both values are recomputed for every object that has a creation time.
                        expirationDate = durationObj.addTo(creationDate);
                    }
                }
                
                // The object is looked up again by its store ID so that update works on a result
                // set for that single object.
                String storeID = store.getObjectStoreID(results.getObjectID());
                
                CMStoreXPath storePath = CMStoreXPath.fromStoreID(storeID);
                
                // Execute
                CMStoreQueryResults oneObjectResults = null;
                try
                {
                    oneObjectResults = store.executeQuery(storePath,
                                                          null,
                                                          null,
                                                          CMStore.OP_UPDATE,
                                                          CMStore.PERM_ADMINQUERY,
                                                          null);
                    if ( oneObjectResults != null)
                    {
                        // next() only confirms the object is still found; reset() is called before
                        // the results are handed to update.
                        if( oneObjectResults.next() )
                        {
                            propValues.clear();
                            if (null == duration)
                            {
                                // Remove property and value
                                propValues.add(null);
                            }
                            else
                            {
                                // Put expiration time
                                propValues.add(CMDateUtils.getIsoDate(expirationDate));
                            }
                            oneObjectResults.reset();
                            store.update(oneObjectResults, propNames, propValues);
                        }
                    }
                }
                finally
                {
                    if( oneObjectResults != null )
                    {
                        // Released per object in a finally block so each inner result set is freed
                        // even if update throws; the outer results are released in the finally
                        // block below.
                        oneObjectResults.release();
                    }
                }
            }
        }
        finally
        {
            if( results != null )
            {
                results.release();
            }
        }
    }

    /**
     * Builds the path of the children of the given path, restricted to the
     * rule's object class and its derived classes.
     */
    private StringBuffer getPathWithClassFilter(CMRetentionRule rule,
                                                String path)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(path);
        buffer.append("/*");
        buffer.append(ContentObjectSelectionRule.getPredicateForObjectClasses( 
                getObjectClassNames( 
                        rule.getObjectClass().getDerivedClasses() ) ));
        return buffer;
    }
    
    private String[] getObjectClassNames(ArrayList<CMObjectClass> objectClasses )
    {
        // Names keep the order of the derived class list.
        String[] classNames = new String[objectClasses.size()];
        for (int i=0; i<objectClasses.size(); i++)
        {
            classNames[i] = objectClasses.get(i).getName();
        }
        return classNames;
    }

    protected CMStorePath getCMStoreXPath(String path)
    throws CMStoreParseException
    {
        // Protected so a subclass can supply a different CMStorePath for the query.
        return new CMStoreXPath(path);
    }
    
    protected CMProperty getExpirationTimeProperty()
    {
        return CMProperty.EXPIRATIONTIME;
    }
}
