package com.norbevia.cm.request;

import com.norbevia.cm.notification.CMNotification;
import com.norbevia.cm.notification.CMSubscriptionManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMSynchronizedLRRCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * This class maintains an LRR cache of possible object storeIDs and their
 * last modification time.  It is used by the CMCacheValidator.
 *
 * The values are meaningful when, and only when:
 * 1) cacheValidatorManager subscribes to all notifications.
 * 2) cacheValidatorManager is instructed to start managing values by
 *    using the tryAddStoreIDToWatchList function
 */
public class CMCacheValidatorManager
{
    /**
     * Shared across all requests. Least-recently-replaced eviction of an ID makes getModTime miss,
     * which disables validators that depend on that ID.
     */
    protected static CMSynchronizedLRRCache modTimesCache_ =
     new CMSynchronizedLRRCache(AdvancedSettings.VALIDATORCACHEKEYSSIZE, "ModifiedTimes");

    private static CMCacheValidatorManager modifiedTimes_  =
                                 new CMCacheValidatorManager();

    static private final String SUBSCRIPTION_NAME
         = "cacheValidatorSupport";

    /**
     * storeID to which the root of Content is mapped
     */
    protected static String contentStoreID_ = null;

    /**
     * Retrieve the shared instance of the CMCacheValidatorManager.
     * @return the instance of the CMCacheValidatorManager
     */

    public static CMCacheValidatorManager get()
    {
        return modifiedTimes_;
    }

    /**
     * Get the first character based on the objectClass type.  
     * Attachments that have a dynamic modification time require a Cache Validator
     * prefix that includes the caching time of the response.  
     *
     * @returns 'Z' for content
     *          'X' for graphics and query report output
     */
    public static char getFirstCharacter( CMObjectClass objClass, boolean isAttachment)
    {
        /*
         * only add a prefix for an attachment
         */
        if (isAttachment && AdvancedSettings.CACHEVALIDATORSTATICPREFIXENABLED)
        {
            // Only attachment graphics and outputs get 'X'. Every other case, including a disabled
            // setting, uses 'Z'.
            if( objClass == CMObjectClass.GRAPHIC || objClass == CMObjectClass.OUTPUT)
            {
                return 'X';
            }
        }
        
        return 'Z';
    }
    
    /**
     * For a given storeID return the last modification time from the cache
     * validator manager.  
     *
     * On cache miss, this function assumes the storeID was either not
     * added via a query from a cache validator request or was evicted before
     * this request.
     *
     * The getModTime() should be called and return a non-null result before
     * the invocation of addStoreIDToWatchList. Content's storeID is an exception
     * to this rule.
     *
     * @param storeID
     * @return Date containing cached modification time or null on cache miss
     */
    public Date getModTime (String storeID)
    {
        return (Date)modTimesCache_.get(storeID);
    }

    /* storeIDs are in tracking when this function returns
     * @return true if storeID is being managed
     */
    public boolean isBeingTracked(String storeID)
    {
        return modTimesCache_.contains(storeID);
    }

    /**
     * Loop through notifications and invoke objectUpdated for each notification
     * @param notifications an ArrayList of objects contains the notifications
     */
    public void objectsUpdated(ArrayList notifications)
    {
        if(notifications == null || notifications.size() == 0)
        {
            return;
        }

        Iterator i = notifications.iterator();

        while(i.hasNext())
        {
            CMNotification notification = (CMNotification)i.next();
            objectUpdated(notification);
        }
    }

    /**
     * Record the modification times of objects to be used in creating cache
     * validators.
     *
     * This method will cause the current time to be assigned as the
     * cms_modifiedTime value for subscribed StoreIDs.
     *
     * This method should not be invoked with the
     * same notification twice.  Failure to do so will result in caching of
     * invalid cms_modifiedTime for the subscribed storeIDs.
     *
     * @param notification a CMNotification object
     * @see com.norbevia.cm.request.CMCacheValidator
     */
    public void objectUpdated(CMNotification notification)
    {
        String op = notification.getOperation();

        // The operation is compared by reference, so only an interned "delete" string matches.
        // Other operations update both the object and its parent.
        if (op == "delete")
        {
            if (notification.isParent() == false)
            {
                String storeID = notification.getStoreID();
                // A non parent deletion drops the storeID from tracking
                modTimesCache_.remove(storeID);
            }
            else
            {
                updateModTime(notification.getStoreID());
            }

            updateModTime(notification.getParentStoreID());
        }
        else
        {
            updateModTime(notification.getStoreID());
            updateModTime(notification.getParentStoreID());
        }
    }
    
    /** 
     * sets the storeID to which the /content xpath maps to.
     * managed storeID for this path will be set to this storeID for all
     * requests for this path only when subscriptions are on the
     * content object class
     */
     public void setContentStoreID(String storeID)
    {
        CMSubscriptionManager subManager = getSubscriptionMgr();

        // The content ID is recorded only while content notifications are subscribed. Otherwise a
        // watched content time could not be kept current.
        if(subManager.isSubcribedTo( SUBSCRIPTION_NAME,
                                     CMObjectClass.CONTENT) == true)
        {
            contentStoreID_ = storeID;
        }
    }
    /**
     * @return storeID to which /content xpath maps to or null
     */
    public String getContentStoreID()
    {
        return contentStoreID_;
    }

    /**
     * fills the cache with the current time and ordering it as most recently
     * used.
     * 
     * When cached time has been picked up by a cache validator request this function
     * should not be called.
     *
     * Failure to obey condition will result in incorrect modifiedTime cache values
     * 
     */
    protected boolean addStoreIDToWatchList(String storeID, CMObjectClass objectClass)
    {

        CMSubscriptionManager subManager = getSubscriptionMgr();
        boolean success = false;
        
        // Watching starts only for subscribed classes, so every tracked time is kept up to date by
        // notifications. The first recorded time is the time the ID was added.
        if(objectClass != null && subManager != null &&
           subManager.isSubcribedTo( SUBSCRIPTION_NAME,
                                     objectClass ) == true)
        {
            //  add time to map and move storeID to complete on the re-use list
            modTimesCache_.add(storeID, CMDateUtils.getTime() );
            success = true;

        }
        return success;
        
    }
    
    /**
     * attempts to safely add the following storeID to a watch list in the
     * modTimesCache_ structure.
     * 
     * @return false if post query conditions were not able to be met to assure 
     * the safe management of the storeID
     */
    public boolean tryAddStoreIDToWatchList(String storeID, CMObjectClass objClass)
    {
        // The check and the add run under one lock on the cache, so concurrent requests cannot
        // reset an existing time to the time of adding.
        synchronized(modTimesCache_)
        {
            if(modTimesCache_.contains(storeID) == false)
            {
                 if(addStoreIDToWatchList(storeID,objClass) == false)
                 {
                     return false;
                 }
            } // else - if the storeID is being managed,ok to proceed, conditions are currently valid
        }

        return true;
    }
    
    protected CMSubscriptionManager getSubscriptionMgr()
    {
        return CMSubscriptionManager.getInstance();
    }


    /**
     * Updates entry in modTimesCache_ with the current time.  A storeID for
     * an updated object must remain in the modTimesCache_ while the modified
     * time is updated to ensure only a sub set of the safe storeIDs are stored.
     * @see getModTime
     * @see addStoreIDToWatchList
     */
    private void updateModTime(String storeID)
    {
        // Untracked IDs are ignored, so a notification never adds an ID.
        if(modTimesCache_.contains(storeID))
        {
            Date time = CMDateUtils.getTime();// current time
            Date oldTime = (Date)modTimesCache_.get(storeID);// previously recorded time
            if(time.equals(oldTime))
            {
                // If the clock has not moved since the last recorded time, the time is bumped by 1
                // ms. The modification time then always changes and old validator fronts stop
                // matching.
                time.setTime(oldTime.getTime() + 1L);//add 1 millisecond
                                                    //so there will be a change
            }
            modTimesCache_.add(storeID,time);
        }
    }

    /**
     * @return true if a content type and the CMCacheValidatorManager is
     *         subscribing to content type
     *         false otherwise
     */
    public boolean isTrackable( CMObjectClass content )
    {
       if(content == null)
       {
           return false;
       }

       CMSubscriptionManager subManager = getSubscriptionMgr();

       return subManager.isSubcribedTo( SUBSCRIPTION_NAME,
                                        content );

    }
}
