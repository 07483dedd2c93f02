package com.norbevia.cm.dbstore.notification;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class registers the observers who are interested in DbStore changes.
 *
 */
public class CMDbStoreNotificationObservers
{

    // default list of observers
    private static List<CMDbStoreNotificationObserver> observers_;

    // set of all classes whose object changes will be notified
    private static Set<CMObjectClass> notifiedClasses_;

    /**
     * Register an observer with the factory. It will call the observer for all notifications.
     *
     * @param observer The observer to register
     */
    public static synchronized void addObserver(CMDbStoreNotificationObserver observer)
    {
        // Copy-on-write: a new list is built and swapped in at the end, so readers calling
        // getObservers() without a lock always see a complete list.
        ArrayList<CMDbStoreNotificationObserver> observers = null;

        if (observers_ == null)
        {
            observers = new ArrayList<CMDbStoreNotificationObserver>();
        }
        else
        {
            observers = new ArrayList<CMDbStoreNotificationObserver>(observers_);
        }
        observers.add(observer);

        // modify notifiedClasses_
        List<CMObjectClass> ifclasses = null;
        ifclasses = observer.getObjectClasses();
        // An observer returning null wants every class and adds nothing to notifiedClasses_.
        if (ifclasses != null)
        {
            HashSet<CMObjectClass> hashCMObjectClass = null;
            if (notifiedClasses_ == null)
            {
                hashCMObjectClass = new HashSet<CMObjectClass>();
            }
            else
            {
                hashCMObjectClass = new HashSet<CMObjectClass>(notifiedClasses_);
            }

            Iterator<CMObjectClass> i = ifclasses.iterator();
            while (i.hasNext())
            {
                CMObjectClass ifclass = i.next();
                hashCMObjectClass.add(ifclass);
            }

            notifiedClasses_ = hashCMObjectClass;
        }
        // Published last, after notifiedClasses_ is updated.
        observers_ = observers;
    }

    /**
     * Return the list of registered observers.
     *
     * @return List of CMDbStoreNotificationObserver objects.
     */
    public static List<CMDbStoreNotificationObserver> getObservers()
    {
        // Returns null until the first observer is registered.
        return observers_;
    }

    /**
     * Return whether a given object class should be observed.
     *
     * @param objectClassId the id of the object class
     * @return true if the object should be observed
     * @throws CMException
     */
    public static boolean notifyObject(int objectClassId)
        throws CMException
    {
        boolean notify = false;

        // Currently only schedules are notified.
        if (objectClassId == CMObjectClass.SCHEDULE.getID())
        {
            notify = true;
        }
        return notify;
    }

}
