package com.norbevia.cm.dbstore;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotification;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationObservers;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationTA;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.CMPerfIndications;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.multipart.RequestFileAttachment;
import com.norbevia.cm.notification.CMNotificationBuilder;
import com.norbevia.cm.notification.CMNotificationTA;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMNotification.EventNotificationManager;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheImpl;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMXMLUtils;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/*
 * Content store backed by a database.
 */
public class CMDbStore implements CMStore
{

    private CMDbConnection  connection_;

    
    private ArrayList     transactionActions_ = new ArrayList();
    
    
    /*
     * creates a new object in the store, and adds it to the cache
     * @return the results for the new object
     */
    CMStoreQueryResults createObject(int parentID, int objectID,
                                     CMBasePropertyValue name,
                                     CMObjectClass objectClass,
                                     ArrayList properties, ArrayList propValues,
                                     boolean checkNameUniqueness)
    throws CMException
    {
        // Everything this method records (the cache add, notifications, the owner) is queued in
        // transactionActions_, so that it commits or rolls back with the database work. Outside a
        // transaction there is nothing to attach it to.
        if (!inTransaction())
            throw new IllegalStateException("createObject must be called from within a transaction");
    
    	ArrayList streamProps=null;
        CMCache cache = null;
        CMDbStoreTransactionAction addAction=null;
        
        // without a parent foreign key, refuse to add under a parent that
        // is being deleted in this transaction
        if(!CMDbConnection.schemaHasParentFK())
        {
            // Without the foreign key the database would accept a child under a parent whose
            // delete is still pending. Any queued delete in this transaction that lists parentID
            // makes the parent count as already gone. For example, a pending delete of {12, 40}
            // refuses a create under parent 40.
            for(int i = 0; i < transactionActions_.size(); i++)
            {
                Object transactionAction = transactionActions_.get(i);
                if(transactionAction instanceof CMDbStoreDelCacheObjects)
                {
                    int[] deletedObjIDs = ((CMDbStoreDelCacheObjects)transactionAction).objectsToDelete_;
                    for(int j = 0; j < deletedObjIDs.length; j++)
                    {
                        if(deletedObjIDs[j] == parentID)
                        {
                            throw new CMStoreObjectNotFound();
                        }
                    }
                }
            }
        }
                
        try
        {
            CMDbStoreLocalizedString defaultName = null;
            if(name != null)
            {
                if (name.getType().isArray())
                {
                    CMDbStoreLocalizedStringArray nameArray =
                        (CMDbStoreLocalizedStringArray)name;
                    defaultName = (CMDbStoreLocalizedString)nameArray.get(0);
                }
                else
                {
                    // wrap a plain name in a localized string array
                    String contentLocalePref = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
                    CMDbStoreLocalizedStringArray names = 
                                   new CMDbStoreLocalizedStringArray();
                    defaultName = new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(contentLocalePref), name.toString());
                    names.add(defaultName);
                    name = names;
                }
            }
        
            // one add definition per table of the class
            CMDbStoreAddDef[] addDefs = ((CMDbObjectClass)objectClass).getAddDefs(parentID);
            
            boolean hasPolicies = false;
            boolean hasUCPolicies = false;
            int fDisabled = 0;
            ArrayList dataTempFiles = new ArrayList();
            long dataFileSize = 0L;
            ArrayList dataFileSizes = new ArrayList();
            ArrayList dataFileProperties = new ArrayList();
            String externalObjectID = null;
            boolean hasOwner = false;
            Object ownerValue = null;
            boolean hasRecipients = false;
            boolean hasRecipientsEMail = false;
            boolean settingCreateTime = false;
            boolean hasCredNamespaces = false;
            int outputLocale = 0;
            int outputFormat = 15;

            //used for deployment specification table
            int deployedObjectUsage = 0;
            boolean hasMessage = false;
            
            // properties whose default values still need to be set
            HashSet  propsWithDefaultValue = null; 
            
            // With no property lists the loop does nothing, so the name argument must be non-null.
            if (properties == null)
            {
                properties = new ArrayList();
                propValues = new ArrayList();
            }
            
            // work on a copy so the set cached by the object class is not altered
            propsWithDefaultValue = objectClass.getCopyOfPropertiesWithDefaultValue();
            
            for (int i = 0; i < properties.size(); i++) 
            {
                CMDbProperty prop = (CMDbProperty)properties.get(i);
                // These properties only supply externalObjectID. They fall through, so their
                // columns are still written like any other property.
                if ((prop == CMProperty.ID ||
                     prop == CMProperty.DISPATCHERPATH ||
                     prop == CMProperty.TASKID ||
                     prop == CMProperty.EVENTID) &&
                     (propValues.get(i) != null))
                {
                    // these properties supply the external object ID
                    externalObjectID = propValues.get(i).toString();                        
                }
                else if (prop == CMProperty.STOREID)
                {
                    // the store ID is set below
                    continue;
                }
                else if (prop == CMProperty.POLICIES)
                {
                    // track whether the policies property was set
                    if (propValues.get(i) != null) hasPolicies = true;            
                }
                else if (prop == CMProperty.USERCAPABILITYPOLICIES)
                {
                    if (propValues.get(i) != null) hasUCPolicies = true;            
                }
                else if (prop == CMProperty.DISABLED)
                {
                    if (propValues.get(i) != null)
                    {
                        boolean disabled = CMXMLUtils.parseBooleanAttribute(propValues.get(i).toString());
                        // A tri-state value: 0 when DISABLED was not supplied, 1 for disabled, 2
                        // for enabled.
                        if (disabled) fDisabled = 1;
                        else fDisabled = 2; //enabled
                    }
                }
                else if (prop == CMProperty.OWNER)
                {
                    hasOwner = true;
                    ownerValue = propValues.get(i);
                }                
                else if ((prop == CMProperty.NAME)||
                         (prop == CMProperty.DEFAULTNAME))
                {
                    //set name if it was previously null
                    if (name == null) {
                        CMBasePropertyValue dataValue = (CMBasePropertyValue)propValues.get(i);
                        if (dataValue.getType().isArray()) {
                            CMDbStoreLocalizedStringArray nameArray =
                                (CMDbStoreLocalizedStringArray)dataValue;
                            defaultName = (CMDbStoreLocalizedString)nameArray.get(0);
                            name = dataValue;
                        } else {
                            // wrap a plain name in a localized string array
                            String contentLocalePref = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
                            CMDbStoreLocalizedStringArray names = 
                                           new CMDbStoreLocalizedStringArray();
                            defaultName = new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(contentLocalePref), dataValue.toString());
                            names.add(defaultName);
                            name = names;
                        }
                    }
                    // the name column is added after the loop
                    continue;
                }
                else if (prop == CMProperty.RECIPIENTS) 
                {
                    if (propValues.get(i) != null) hasRecipients = true;         
                }
                else if (prop == CMProperty.RECIPIENTSEMAIL) 
                {
                    if (propValues.get(i) != null) hasRecipientsEMail = true;         
                }
                else if (prop == CMProperty.CREDENTIALNAMESPACES) 
                {
                    if (propValues.get(i) != null) hasCredNamespaces = true;         
                }
                else if (prop == CMProperty.CREATIONTIME)
                {
                    //set create time rather than use property
                    Timestamp createTime = CMDateUtils.getTimestamp(
                                CMDateUtils.parse(propValues.get(i).toString()));
                    ((CMDbStoreBaseTableAddDef)addDefs[0]).setCreationDate(createTime);
                    // A caller-supplied creation time also suppresses the update of the parent's
                    // modification time below.
                    settingCreateTime = true;
                    continue;
                }
                else if (prop == CMProperty.MODIFICATIONTIME)
                {
                    //set modification time using param provided rather than current time
                    Timestamp modTime = CMDateUtils.getTimestamp(
                                CMDateUtils.parse(propValues.get(i).toString()));
                    ((CMDbStoreBaseTableAddDef)addDefs[0]).setModificationDate(modTime);
                    continue;
                }
                else if (prop == CMProperty.LOCALE)
                {
                	//find out the CM output locale of the current request
                    Object propValue = propValues.get(i);
                    
                    if (propValue != null)
                    {
                    	CMDbStoreStringLocale locale = null;
						// The value is either a locale object already or a string to look up. An
						// unknown string leaves outputLocale at 0.
						if (propValue.getClass() != CMDbStoreStringLocale.class)
						{
							locale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(propValue.toString());
						}
						else
							locale = (CMDbStoreStringLocale)propValue;
                    	
		                if (locale != null)
		                {
		                    CMDbStoreStringLocale mappedLocale =
		                                (CMDbStoreStringLocale)locale.getMappedLocale();
		                    // Packs two locale IDs into one int: the requested locale in the low
		                    // 16 bits and its mapped locale in the high 16 bits, or 0 when there
		                    // is no mapping. For example, locale 5 mapped to 9 gives 5 | (9 << 16)
		                    // = 589829. Each ID must fit in 16 bits or the halves overlap.
		                    outputLocale =
		                        locale.getInternalID() |
		                        (mappedLocale == null? 0:
		                            mappedLocale.getInternalID()) << 16;
		                }
                    }
                }
                else if (prop == CMProperty.FORMAT)
                {
                	//find out the CM output format of the current request
                    Object propValue = propValues.get(i);
                    
                    if (propValue != null)
                    {
                    	// A null serialized format keeps the default outputFormat.
                    	Short sValue = (Short)prop.getDataSerializer().serialize(propValue);
                    	if (sValue != null)
                    		outputFormat = sValue.intValue();
                    }
                }
                else if (prop.hasMeaning(CMPropertyMeaning.DATASIZE))
                {
                	//find out the datafile size of the current property
                    Object propValue = propValues.get(i);
                    if (propValue != null)
                    {
                    	// The size arrives as an Integer and is widened to a long.
                    	Integer sValue = (Integer)prop.getDataSerializer().serialize(propValue);
                    	if (sValue != null)
                    		dataFileSize = sValue.intValue();
                    }
                }
                else if (prop == CMProperty.DEPLOYEDOBJECTUSAGE)
                {
                    Object propValue = propValues.get(i);
                    if (propValue != null)
                    {
                        // Stored as the enum ID of the supplied value.
                        deployedObjectUsage = prop.getEnumID(propValue.toString());
                    }
                }
                else if (prop == CMProperty.MESSAGE)
                {
                    Object propValue = propValues.get(i);
                    if (propValue != null)
                    {
                        hasMessage = true;
                    }                    
                }                 
                //assign values to any columns related to the property
                if (prop.columnCount() <= 0)
                {
                    throw new IllegalStateException(
                        "Attempting to set a property that is not backed by the database: "
                        + prop.getName());
                }
                
                ArrayList subpropertiesAndSelf = prop.getSubpropertiesAndSelf();
                // The same value is written for the property and for each of its subproperties,
                // each to the add definition of its own table.
                for(int subpropertyIdx = 0; subpropertyIdx < subpropertiesAndSelf.size(); subpropertyIdx++)
                {
                    CMDbProperty currentProperty = (CMDbProperty)(CMDbProperty)subpropertiesAndSelf.get(subpropertyIdx);
                    
	                CMDbStoreAddDef addDef = 
	                        getAddDef(currentProperty.getColumn(0).getTable(), addDefs);
	                if (addDef == null)
	                {
	                    throw new IllegalStateException(
	                        "property references table not associated with class-"
	                        + prop.getName());
	                }
	                
	                Object value = propValues.get(i);
	                
	                //handle files
	                if (value != null && value instanceof RequestAttachment)
	                {
	                    // The list is created only when an attachment is present.
	                    if(streamProps == null) streamProps = new ArrayList();
	                    //get a stream to the contents from the file
	                    RequestAttachment attachment = (RequestAttachment) value;
	                    try
	                    {
	                        value = attachment.getTempInputStream();
	                    }
	                    catch (Exception e)
	                    {
	                        throw new CMException(e,
	                            "failed to get stream from temp file");
	                    }
	                    streamProps.add(value);
	                    
	                    // Only file attachments are tracked for the cache add. The three lists
	                    // grow together, so that entry n of each describes the same file.
	                    if (attachment.isFile() && attachment instanceof RequestFileAttachment)
	                    {
	                        RequestFileAttachment fileAttachment = (RequestFileAttachment) attachment;
	                        fileAttachment.ensureFileNameExists();
	                        dataTempFiles.add(fileAttachment);
	                        dataFileProperties.add( currentProperty );
	                        // The size recorded for a file is the last DATASIZE value seen before
	                        // it in the list. It is then reset to 0, so it is never reused for a
	                        // later file. If the size property comes after its file, that file is
	                        // recorded with size 0.
	                        dataFileSizes.add(new Long(dataFileSize));
	                        dataFileSize = 0l;
	                    }
	                }
	                addDef.addColumn(currentProperty, value);
                }
                
                //also assign any indexed version of the property
                if (prop.getIndexProperty() != null)
                {
                    CMDbProperty indexProp =
                        (CMDbProperty)prop.getIndexProperty();
                    CMDbStoreAddDef addDef =
                        getAddDef(indexProp.getColumn(0).getTable(), addDefs);
                    Object value = propValues.get(i);
                    addDef.addColumn(indexProp, CMDbStoreUtil.getIndexValue(value));
                }
                
                // A property given explicitly must not also receive its default value.
                if (propsWithDefaultValue != null)
                    propsWithDefaultValue.remove(prop);
            }
            
            // Every path that sets name also sets defaultName, so passing this check guarantees
            // defaultName is usable below.
            if (name == null)
            {
                throw new IllegalStateException("Cannot create an object without a name");
            }
            
            CMDbProperty nameProperty = (CMDbProperty)CMProperty.NAME;
            CMDbStoreAddDef nAddDef = getAddDef(nameProperty.getColumn(0).getTable(), addDefs);
            nAddDef.addColumn(nameProperty, name);
    	
            // When OWNER is not supplied, the owner defaults to the account of the current user.
            // With no current user, no owner column is written.
            if (!hasOwner) //set owner to logged in user
            {
                String currentUser = CMExecutionContext.get().getCurrentUser();
                if (currentUser != null)//if it's null, there's no owner
                {
                    //the current user is taken from current execution context
                    CMDbStoreBaseClassArray bcArray = new CMDbStoreBaseClassArray();
                    int objID = CMExecutionContext.get().getCurrentUserAccountObjectID();                    
                    CMObjectClass objClass =
                        CMExecutionContext.get().getStore().getObjectClass(objID);
                    bcArray.add(new CMDbStoreObjectReference(objID, objClass,
                        CMCAMIDHelper.SelectFromCAMID(currentUser)));
                    ownerValue = bcArray;
                    
                    CMDbProperty prop = (CMDbProperty)CMProperty.OWNER;
                    CMDbStoreAddDef addDef = 
                            getAddDef(prop.getColumn(0).getTable(), addDefs);
                    if (addDef == null)
                    {
                        throw new IllegalStateException(
                            "property references table not associated with class-"
                            + prop.getName());
                    }         
                    addDef.addColumn(prop, ownerValue);
                }
            }
	        
            // Defaults are applied only for properties that have a column on a table of this class
            // and a non-null default value.
            if(propsWithDefaultValue != null && !propsWithDefaultValue.isEmpty())
            {
                for(Iterator iter = propsWithDefaultValue.iterator(); iter.hasNext();)
                {
                    CMDbProperty defValueProp = (CMDbProperty)iter.next();
                    if (defValueProp.columnCount() > 0)
                    {
                        CMDbStoreAddDef addDef = getAddDef(defValueProp.getColumn(0).getTable(), addDefs);
                        if (addDef != null)
                        {                            
                            String defValue = defValueProp.getDefaultValue();
                            if(defValue != null)
                                addDef.addColumn(defValueProp, defValue);
                        }
                    }
                }
            }
            
            // add the object to the cache and the database
            boolean bObjectIDCreated = false;
            cache = getCache();
            CMDbStoreStringLocale defaultNameLocale =
                (CMDbStoreStringLocale)defaultName.getLocale();
            // A negative objectID asks the cache for a new ID. With a caller-supplied ID,
            // bObjectIDCreated stays false, so no add action is queued, no names are cached, the
            // parent's modification time is untouched and no commit is made here.
            if (objectID < 0) {
                objectID = cache.CMCacheCreateObject(defaultName.getValue(),
                                    defaultNameLocale.getInternalID(),
                                    hasRecipients,
                                    null, objectClass.getID(), hasPolicies, fDisabled, externalObjectID, hasCredNamespaces,outputLocale,outputFormat,hasRecipientsEMail);
                // These parallel arrays carry file n, its property and its size at index n.
                RequestFileAttachment[] files = new RequestFileAttachment[dataTempFiles.size()];
                files = (RequestFileAttachment[])dataTempFiles.toArray(files);
                CMProperty[] fileProperties = new CMProperty[dataFileProperties.size()];
                fileProperties = (CMProperty[])dataFileProperties.toArray(fileProperties);
                Long[] fileSizes = new Long[dataFileSizes.size()];
                fileSizes = (Long[])dataFileSizes.toArray(fileSizes);
                // The add action undoes the cache add. It is rolled back in the finally block
                // unless it is handed to the transaction.
                addAction = new CMDbStoreTAAddToCache(this, objectID, fileProperties, files, fileSizes, CMServlet.bEncryptTempFiles_);
                bObjectIDCreated = true;
            }
            
            String storeId = null;
            
            // keep an existing store ID that starts with 'i', otherwise generate a new one
            boolean needToGenerateStoreId = true;
            if (objectID >= 0) { 
                    // For an existing object ID, a store ID that starts with 'i' is kept. Any
                    // other value, or none, is replaced by a generated one.
                    storeId = cache.CMCacheGetStoreId(objectID, true);
                if (storeId != null)
                {
                    char c = storeId.charAt(0);
                    if (c == 'i')
                        needToGenerateStoreId = false;
                }
            }

            if (needToGenerateStoreId) 
            {
                boolean storeIdWorks = false;

                // Retries with fresh IDs until the cache accepts one. It only ends when
                // CMCacheSetStoreId returns true.
                while (!storeIdWorks) 
                {
                    storeId = generateStoreId();
                    storeIdWorks = cache.CMCacheSetStoreId(objectID, storeId);
                }
            }
    
            CMDbProperty propSTOREID = (CMDbProperty)CMProperty.STOREID;
            CMDbStoreAddDef addDefSTOREID = 
                getAddDef(propSTOREID.getColumn(0).getTable(), addDefs);
            if (addDefSTOREID == null)
            {
                throw new IllegalStateException(
                    "property storeID is missing from class definition");
            }         
            addDefSTOREID.addColumn(propSTOREID, storeId);
    
            // sort the definitions; the result is the base table definition
            CMDbStoreAddDef baseTableDef = (CMDbStoreAddDef)sortUpdateDefs(addDefs);
            
            // Lock the base table
            lockBaseTable();
            
            if (checkNameUniqueness)
            {
                // The method for checking the name uniqueness only works for
                // a CMDbStoreLocalizedStringArray
                if (name instanceof CMDbStoreLocalizedStringArray)
                {
                    CMDbStoreLocalizedStringArray namesArray =
                        (CMDbStoreLocalizedStringArray)name;
                    CMDbStoreUtil.checkObjectNameUniqueness(connection_,
                        objectID, namesArray, parentID);
                }
            }
            
			//add item to the database
			for (int i = 0; i < addDefs.length; i++)
			{
			    // Inserts run in the order sortUpdateDefs left the array in.
			    addDefs[i].execute(connection_, objectID);
			}
            
            //add owner to the CMRecipient table when recipients are set
            if ((hasRecipients || hasRecipientsEMail) && ownerValue != null)
            {
                CMDbProperty prop = (CMDbProperty)CMProperty._OTHERRECIPIENTS;
                CMDbStoreAddDef addDef = new CMDbStoreAddArrayDef(prop.getColumn(0).getTable());
                addDef.addColumn(prop, ownerValue);
                addDef.execute(connection_, objectID);
            }
            
            //add the object names to the cache
        	ArrayList namesForCache = new ArrayList();
        	ArrayList localesForCache = new ArrayList();
            CMArrayPropertyValue theNames = (CMArrayPropertyValue) name;
            int strCount = theNames.getSize();
            for (int strIdx = 0; strIdx != strCount; strIdx++) {
                CMDbStoreLocalizedString str =
                    (CMDbStoreLocalizedString) theNames.getItem(strIdx);
                namesForCache.add(str.getValue());
                localesForCache.add(new Integer(str.getLocaleIDForCache()));
            }
			// Names are cached only for an ID this call created.
			if (bObjectIDCreated)
			{
				cache.CMCacheSetAllNames(
					objectID,
					namesForCache,
					localesForCache);
			}
            
            if (hasUCPolicies)
            {
                // The second argument is always false here, because this branch runs only when
                // hasUCPolicies is true.
                CMUserCapabilityPoliciesHandler.policyUpdated(new Integer(objectID), !hasUCPolicies);
            }
            
            // Immediately update deploymentDetails items in cache
            if(objectClass == CMObjectClass.DEPLOYMENTDETAIL)
            {
                cache.CMCacheUpdateBooleanProperty(objectID, 13, hasMessage);
                cache.CMCacheUpdateIntProperty(objectID, 14, deployedObjectUsage);
            }
            
            // The parent's modification time becomes the child's creation time. This is skipped
            // when the caller supplied a creation time or did not have the ID created here.
            if (!settingCreateTime && bObjectIDCreated && baseTableDef!=null) //update the parent's modification time
            {
                CMDbStoreUpdateDef parentUpdate = new CMDbStoreBaseTableUpdateDef(false);
                parentUpdate.addColumn((CMDbProperty)CMProperty.MODIFICATIONTIME, ((CMDbStoreBaseTableAddDef)baseTableDef).getCreationDate());
                parentUpdate.execute(connection_, parentID);
            }
            
            //only update cache at the end of the action if the object was created
            if (bObjectIDCreated && baseTableDef!= null)
            {
                // Truncates the creation time to whole seconds before deriving the internal CAMID.
                // For example, 1234567 ms becomes 1234000.
                long creationTime = CMDateUtils.getUTCTimeFromTimestamp(
                    ((CMDbStoreBaseTableAddDef)baseTableDef).getCreationDate()) / 1000 * 1000;
                
                String sCAMID = null;
                // An internal CAMID is made only when no external ID was given and the class
                // requires one. It is written to the database after the cache commit.
                if ((externalObjectID == null)&& (objectClass.needNorbeviaNSCAMID()))
                    sCAMID = CMCacheImpl.CMCacheGetInternalCAMID(objectID, creationTime);
                
                //this is the final commit for the object!
                cache.CMCacheCommitObject(objectID, parentID, sCAMID);
                if (sCAMID != null)
                    updateInternalCAMIDInDB(sCAMID, objectID);
                // Once the object is committed, the cache add belongs to the transaction. Clearing
                // addAction stops the finally block from rolling it back.
                addTransactionAction(addAction);
                addAction = null;
                
                // add notification
                if(CMDbStoreNotificationObservers.notifyObject(objectClass.getID()))
                {
                    CMDbStoreNotification notification = new CMDbStoreNotification(storeId, objectClass, 1);
                    addTransactionAction(new CMDbStoreNotificationTA(notification));
                }
                
                CMNotificationBuilder builder = new CMNotificationBuilder(this);
                ArrayList notifications = builder.getNotifications(objectClass, properties, "add", storeId, parentID);
                if (notifications != null && notifications.size() > 0)
                {
                    addTransactionAction(new CMNotificationTA(notifications));
                }
            }
            
            // generate, and save for later, any affected notifications
            EventNotificationManager enm = EventNotificationManager.getInstance();
            // Event notifications are registered even when the object ID was supplied by the
            // caller.
            if (enm.registerEventObject("add", objectClass, storeId, null)){//Update any affected notifications
                addTransactionAction( enm.getCMNotificationTable() );
            }  
            
            return new CMDbStoreAddResults(this, objectID);
        }
        catch (SQLException e)
        {
            //get path and use to logEntry in trace
            String searchPath = null;
            try
            {
                // The path is only for the log entry, so failing to read it is ignored.
                searchPath = cache.CMCacheGetNameOnlyPath(objectID, CMDbStoreCacheUtil.getCacheSearchLocales());
            }
            catch (CMCacheException ex)
            {}
            
            CMDbStoreExceptionUtil.handleSQLExceptionForNewObject(connection_, e, "cmStoreUnexpectedCreateObj", true, objectID, searchPath, "cmFailedToRollbackAdd");
            // Reached only if the handler returns instead of throwing.
            return null;
        }
        catch (CMCacheException e)
        {
        	// Cache failures are logged, then rethrown as a store error.
        	CMException cmex = new CMException("cmErrCacheIn", new CMException.Parm("Location", "createObject"));
        	CMIndications.logException(cmex);
            throw new CMStoreUnexpected(e, "cmStoreUnexpectedCreateObj");
        }
        finally
        {
            // undo the cache add if the object was not committed
            if (addAction!=null)
                addAction.rollback();
                
     		// close all stream properties
      		if (streamProps!=null) {
      			for (int i=0;i<streamProps.size();i++) {
      				Object x = (Object) streamProps.get(i);
      				try {
      				    ((InputStream)x).close();
      				} catch (Exception ex) {
      				    // can't do anything with the stream
      				}
                }
      		}
            // The performance counter is stopped on every exit, including exceptions.
            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_ADD_ENTER, "add object");
        }    
    }
}
