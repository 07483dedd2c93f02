/*
 * Reads the data content of one stored object and wraps it in an OutputDataObject.
 * createDataObject locks the object's path and runs a first query only to learn its object class.
 * It then uses setDataProperties to pick and cache that class's data, data-type, size and
 * compressed properties, and runs a second query for just those. The data value goes to a
 * DataPropertyHelper and a ResponseFileAttachment, and locks are released in a finally block on
 * every path. The per-class property cache is shared by every call on this builder.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multipart.ResponseFileAttachment;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.DataPropertyHelper;
import com.norbevia.cm.repositoryPluginAPI.DataObject;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMTempFileCache;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.perfMonitor.PerfMeasure;
import com.norbevia.perfMonitor.PerfMonitor;

import java.util.HashMap;
import java.util.Map;

public class OutputDataObjectBuilder implements DataObjectBuilder
{
    /**
     * Incremented by the stored data size on each read that returns a data value.
     */
    private static final PerfMeasure PERF_DATA_READS = PerfMonitor.getMeasure(
        "com.norbevia.cm.ContentTasks.Class.data.reads", "The number of archival task action class data reads and their size", 5);
    
    private final IStoreWithLockManager storeWithLockManager;
    private final CMTempFileCache tempFileCache;
    /**
     * Maps a class name to its four data properties, filled once per class and ordered by the
     * index constants below.
     */
    private Map<String, CMProperty[]> dataProperties;
    /**
     * Positions in each cached property array; the second query requests properties in this order,
     * and its values are read back by the same positions.
     */
    private static int DATA_IDX = 0;
    private static int DATATYPE_IDX = DATA_IDX + 1;
    private static int DATASIZE_IDX = DATA_IDX + 2;
    private static int DATAISCOMPRESSED_IDX = DATA_IDX + 3;

    /** CTOR */
    public OutputDataObjectBuilder(IStoreWithLockManager store, CMTempFileCache tempFileCache)
    {
        this.storeWithLockManager = store;
        this.tempFileCache = tempFileCache;
        this.dataProperties = new HashMap<String, CMProperty[]>();
    }

    private CMStore getStore()
    {
        return storeWithLockManager.getStore();
    }

    private ICMLockManager getLockManager()
    {
        return storeWithLockManager.getLockManager();
    }

    @Override
    public DataObject createDataObject(String objectSearchPath) throws CMException
    {
        // Built from the caller's search path and used both for locking and for the two queries.
        CMStoreXPath storeIDPath = new CMStoreXPath(objectSearchPath);
        storeIDPath.setLockManagerUsageFlag(10);
        CMStoreQueryResults results = null;
        int attachCount = 0;
        try
        {        
            // Lock
            this.getLockManager().requestLocks(storeIDPath);
        
            // First get the objectClass
            results = this.getStore().executeQuery(storeIDPath,null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
            // A path that matches nothing fails here, before any class lookup.
            if (!results.next())
            {
                throw new CMException("cmObjectNotFoundPath");
            }
            
            CMObjectClass objectClass = results.getObjectClass();
            
            setDataProperties(objectClass);
            
            // Release and reset the results to completely start over
            // for this next request.
            results.release();
            // Cleared so the finally block does not release the first results a second time if the
            // next query throws.
            results = null;
            
            // Now issue the main detailed request for those needed props
            results = this.getStore().executeQuery(storeIDPath,
                dataProperties.get(objectClass.getName()), null, 0,
                CMStore.PERM_ADMINQUERY, null);
            
    
            if (!results.next())
            {
                throw new CMException("cmObjectNotFoundPath");
            }
    
            // Values are fetched by position, matching the array passed to the query, so these
            // indices must agree with the ones setDataProperties uses.
            Object dataPropertyValueObject = results.getValue(DATA_IDX);
            Object dataTypeObject = results.getValue(DATATYPE_IDX);
            Object dataIsCompressedObject = results.getValue(DATAISCOMPRESSED_IDX);
            Object dataSizeObject = results.getValue(DATASIZE_IDX);
    
            String contentType = grabContentTypeFieldIfPresent(dataTypeObject);
            boolean isInternalDataCompressed = grabCompressedFieldIfPresent(dataIsCompressedObject);
            // A missing size counts as 0 bytes.
            long numTotalBytesRead = retrieveDataSize(dataSizeObject);
            // The DATA property from the cached array, passed to the helper along with the raw
            // value.
            CMProperty dataProperty = dataProperties.get(objectClass.getName())[DATA_IDX];
            // An object with no data value gets an empty OutputDataObject, whose length then reads
            // as -1.
            if (dataPropertyValueObject != null)
            {
                DataPropertyHelper helper = new DataPropertyHelper(tempFileCache, results, dataProperty, dataPropertyValueObject, contentType, isInternalDataCompressed);

                // performance counting of the actual number of data-bytes read
                PERF_DATA_READS.incr(numTotalBytesRead);
                
                ResponseFileAttachment respAttach = createFileAttachment(helper, attachCount, isInternalDataCompressed, numTotalBytesRead);
                    
                return new OutputDataObject(respAttach, helper);
            }
    
            return new OutputDataObject();
        }
        finally
        {
            // Null if locking or a query threw before results were assigned.
            if(results != null) 
            {
                results.release();
            }
            // Locks are released on every path, including the not-found errors above.
            this.getLockManager().releaseLocks();
        }
    }


    private long retrieveDataSize(final Object dataSizeObject)
    {
        long numTotalBytesRead =  0;
        if (dataSizeObject != null)
        {
            // The size value's text must parse as a long, so a non-numeric value throws
            // NumberFormatException.
            numTotalBytesRead = Long.parseLong(dataSizeObject.toString());
        }
        return numTotalBytesRead;
    }

    private boolean grabCompressedFieldIfPresent(final Object dataIsCompressedObject) throws CMException
    {
        boolean isInternalDataCompressed = false;
        if (null != dataIsCompressedObject)
        {
            // Null, or a value that CMXMLUtils reads as false, leaves the flag false.
            if (CMXMLUtils.parseBooleanAttribute(dataIsCompressedObject.toString()))
            {
                isInternalDataCompressed = true;
            }
        }
        return isInternalDataCompressed;
    }

    private String grabContentTypeFieldIfPresent(final Object dataTypeObject)
    {
        String contentType = null;
        if (dataTypeObject != null)
        {
            contentType = dataTypeObject.toString();
        }
        return contentType;
    }

    private ResponseFileAttachment createFileAttachment(DataPropertyHelper helper, int attachCount,
                                                        boolean isInternalDataCompressed, long numTotalBytesRead)
    {
        // seek variables; i.e. we write out the whole 'file' since we don't seek within the file.
        boolean writeEverything = true;
        long nfirstDataByte = 0;
        long nmaxDataBytes = 0;
        // The attachment is marked uncompressed and not gzipped, while the helper receives the
        // stored compressed flag.
        boolean dataCompressed = false;
        
        ResponseFileAttachment respAttach = new ResponseFileAttachment(helper, null, 
            attachCount++, numTotalBytesRead, nfirstDataByte, nmaxDataBytes, dataCompressed, true);
        respAttach.setContentType(helper.getContentType());
        respAttach.setContentTransferEncoding("8bit");
        respAttach.setIsGZipped(false);
        return respAttach;
    }
    
    private void setDataProperties(CMObjectClass objectClass)
    {
        // Synchronize updating of properties - need to do this once per class only
        synchronized (this.dataProperties)
        {
            if (this.dataProperties.get(objectClass.getName()) == null)
            {
                // Slots stay null for any meaning the class does not have.
                CMProperty[] dataProperties = new CMProperty[4];
                CMProperty[] outputClassProperties = objectClass.getProperties();
                
                for (int i=0; i < outputClassProperties.length; i++)
                {
                    CMProperty property = outputClassProperties[i];
                    
                    // The else-if chain gives each property at most one slot; if two properties
                    // share a meaning, the later one wins.
                    if (property.hasMeaning(CMPropertyMeaning.DATA))
                    {
                        dataProperties[DATA_IDX] = property;
                    }
                    else if (property.hasMeaning(CMPropertyMeaning.DATASIZE))
                    {
                        dataProperties[DATASIZE_IDX] = property;
                    }
                    else if (property.hasMeaning(CMPropertyMeaning.DATATYPE))
                    {
                        dataProperties[DATATYPE_IDX] = property;
                    }
                    else if (property.hasMeaning(CMPropertyMeaning._DATAISCOMPRESSED))
                    {
                        dataProperties[DATAISCOMPRESSED_IDX] = property;
                    }
                }
            
                this.dataProperties.put(objectClass.getName(), dataProperties);
            }
        }
    }
}
