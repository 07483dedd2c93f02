package com.norbevia.cm.dbstore.securityproxy;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all types of CAM security proxies.
 */
public abstract class SecurityProxy {
    private final String camID;
    private final CMObjectClass objectClass;
    private final int parentObjectID;
    /**
     * Kept parallel to propertyValues: entry i of one pairs with entry i of the other, so both may
     * only grow through addPropertyNameValuePair.
     */
    private List<CMProperty> propertyNames; // List of CMProperty
    private List<Object> propertyValues; // List of Object

    /**
     * Constructor.
     * 
     * @param camIDValue
     * @param objectClassValue
     * @param parentIDValue
     */
    protected SecurityProxy(String camIDValue,
            CMObjectClass objectClassValue, int parentIDValue) {
        camID = camIDValue;
        objectClass = objectClassValue;
        parentObjectID = parentIDValue;
        propertyNames = new ArrayList<CMProperty>();
        propertyValues = new ArrayList<Object>();
    }

    /**
     * @return the CAMID of the SecurityObject
     */
    protected String getCamID() {
        return camID;
    }

    /**
     * @return the type of the SecurityProxy
     */
    protected CMObjectClass getObjectClass() {
        return objectClass;
    }

    /**
     * @return the complete list of property names for the proxy
     */
    protected List<CMProperty> getPropertyNamesList() {
        return propertyNames;
    }

    /**
     * @return the complete list of property values for the proxy
     */
    protected List<Object> getPropertyValuesList() {
        return propertyValues;
    }

    /**
     * Returns the id of the parent object.
     * 
     * @return the id of the parent object
     */
    protected int getParentObjectID() {
        return parentObjectID;
    }

    /**
     * Returns the text to be used as default name of the object. The default
     * implementation is just to use the camID, but this may be overridden by
     * subclasses if another value is more appropriate.
     * 
     * @return camID
     * 
     */
    protected String getName() {
        return getCamID();
    }

    /**
     * Creates the proxy object under its parent in the store, using the
     * collected property names and values. A transaction is started and
     * committed here unless the store is already in one.
     * 
     * @param store
     * @throws CMException
     */
    public void createInStore(CMStore store) throws CMException {
        // Called once per createInStore; a second call on the same proxy would append duplicate
        // pairs.
        initializePropertyNameAndValueLists();

        // Only a transaction begun here is committed or rolled back here; an outer transaction is
        // left to its owner.
        boolean useTransactions = !store.inTransaction();

        try {
            if (useTransactions) {
                store.beginTransaction();
            }

            // Requires the store to be a CMDbStore; any other store fails with a
            // ClassCastException.
            CMDbStore dbStore = (CMDbStore) store;
            CMStoreQueryResults createResults = dbStore
                    .createObject(getParentObjectID(),
                            -1,
                            new CMDbStoreString(getName()), getObjectClass(),
                            getPropertyNamesList(), getPropertyValuesList(),
                            false);

            // The results are drained fully before release; the loop body only traces.
            while (createResults.next()) {
                if (CMIndicationGlobals.bDebugLogEnabled) {
                    CMIndications.CMDebugTrace("\tproxy created: (parentId=" //$NON-NLS-1$
                            + getParentObjectID() + ") " //$NON-NLS-1$
                            + createResults.getSearchPath());
                }
            }
            // Not reached if iteration throws, so the results are then left unreleased.
            createResults.release();

            if (useTransactions) {
                store.commitTransaction();
            }
        } finally {
            // Still in a transaction after the commit point means commit was not reached or
            // failed, so the work started here is undone.
            if (useTransactions && store.inTransaction()) {
                try {
                    store.rollbackTransaction();
                } catch (Exception ignored) {
                    // rollback failures are ignored
                }
            }
        }
    }

    protected void initializePropertyNameAndValueLists() throws CMException {
        // Initial properties common to all proxies; subclasses add their own.
        addPropertyNameValuePair(CMProperty.ID, getCamID());
        // Owner is explicitly set to null.
        addPropertyNameValuePair(CMProperty.OWNER, null);
    }

    /**
     * Adds property and value pairs to the proxy's property lists.
     * 
     * @param propertyName
     * @param propertyValue
     */
    protected void addPropertyNameValuePair(CMProperty propertyName,
            Object propertyValue) {
        // Names and values are appended together to keep the two lists aligned by index.
        getPropertyNamesList().add(propertyName);
        getPropertyValuesList().add(propertyValue);
    }
}
