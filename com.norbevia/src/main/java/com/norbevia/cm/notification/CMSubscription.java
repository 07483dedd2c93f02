/*
 * Holds one subscription's settings: the object classes it watches, the operations it reports with
 * the return properties for each, its delivery target (service IDs, URI, SOAP action, notification
 * implementation) and how many ancestor levels to walk for parent notifications. The notification
 * builder asks it whether a class or operation is covered, which properties to return and the
 * parent step count for a class. Settings come in through the constructor and two setters, and the
 * maps are stored as passed in.
 */
package com.norbevia.cm.notification;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;

import java.util.Iterator;
import java.util.List;

public class CMSubscription
{
    private String mName;
    private ConcurrentHashMap mClassAndPropertyPairs; // Subscribed object classes, each mapped to
                                 // its CMProperty if one was given.
    private ConcurrentHashMap mOperationAndReturnPropertiesPairs;// Operations mapped to the list of
                                                                // their return properties.
    private List mServiceIds; // List of service IDs.
    private String mUri;
    private String mSOAPAction;
    private String mNotificationImpl;
    /**
     * Parent step count for classes absent from mParentNotificationSteps; the initial 0 means no
     * ancestors are visited until it is set.
     */
    private int mParentNotificationDefaultStep;
    /**
     * Per-class parent step counts, keyed by object class; null until setParentNotificationSteps()
     * is called.
     */
    private ConcurrentHashMap mParentNotificationSteps;

	public CMSubscription(String name,
                         ConcurrentHashMap classesAndProps,
                         ConcurrentHashMap opsAndRetProps,
                         List serviceIds,
                         String uri,
                         String soapAction,
                         String notImpl)
    {
        mParentNotificationDefaultStep = 0;
        mParentNotificationSteps = null;
        mName = name;
        mClassAndPropertyPairs = classesAndProps;
        mOperationAndReturnPropertiesPairs = opsAndRetProps;
        mServiceIds = serviceIds;
        mUri = uri;
        mSOAPAction = soapAction;
        mNotificationImpl = notImpl;
    }

    public void setDefaultParentNotificationStep(int size)
    {
        mParentNotificationDefaultStep = size;
    }

    public void setParentNotificationSteps(ConcurrentHashMap levels)
    {
        mParentNotificationSteps = levels;
    }

    public String getName()
    {
        return mName;
    }

    public CMProperty getPropertyForClass(CMObjectClass oClass)
    {
        // Returns null both when the class is not subscribed and when its mapped value is not a
        // CMProperty.
        Object value = mClassAndPropertyPairs.get(oClass);
        if (value instanceof CMProperty)
        {
            return (CMProperty)value;
        }
        return null;
    }

	/**
	 * Get all Return Properties for the specified operation.
	 * @param String - name of the operation
	 * @return List - list of return properties, or null if the operation is not registered
	 */
    public List getReturnPropertiesForOperation(String op)
    {
        // Plain map lookup, so unlike containsOperation() it is case-sensitive: a subscription
        // registering "Create" returns null for "create".
        return (List)mOperationAndReturnPropertiesPairs.get(op);
	}

    public List getServiceIDs()
    {
        return mServiceIds;
    }

    public String getUri()
    {
        return mUri;
    }

    public String getSOAPAction()
    {
        return mSOAPAction;
    }

    public String getNotificationImplementation()
    {
        return mNotificationImpl;
    }

    public boolean containsClass(CMObjectClass oClass)
    {
        return mClassAndPropertyPairs.containsKey(oClass);
    }

	/**
	 * Operations are case insensitive.
 	 */
    public boolean containsOperation(String op)
    {
        String sOperation = null;
        // Linear scan over all registered operations, comparing each with equalsIgnoreCase.
        Iterator e =
            mOperationAndReturnPropertiesPairs.keySet().iterator();
        while (e.hasNext())
        {
            sOperation = (String)e.next();
            if (sOperation.equalsIgnoreCase(op))
            {
                return true;
            }
        }

        return false;
    }

    public int getParentNotificationSize(CMObjectClass objectClass)
    {
        // A per-class entry overrides the default: with default 1 and a map holding only class A →
        // 3, class A walks 3 ancestors and every other class walks 1.
        if(mParentNotificationSteps != null && mParentNotificationSteps.containsKey(objectClass))
        {
            Integer level = (Integer)mParentNotificationSteps.get(objectClass);
            return level.intValue();
        }

        return mParentNotificationDefaultStep;
    }
}
