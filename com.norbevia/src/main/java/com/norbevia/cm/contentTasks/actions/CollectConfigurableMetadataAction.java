/*
 * Reads the configured properties of the object at a search path and stores each value into the
 * archival task's data descriptor, through the setter its IArchivedProperty supplies. The
 * constructor fixes the order of the properties array from the map's keys; that order decides both
 * the query columns and the index used to read each value back. Non-null values are wrapped by the
 * shared property value builder, either spooled to a temp file or, for readers and streams,
 * wrapped directly. Locks and query results are released in finally, and every failure is reported
 * to the task error reporter before being rethrown.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.archiving.IArchivedProperty;
import com.norbevia.cm.archiving.IArchivedPropertyValueSetter;
import com.norbevia.cm.archiving.IDataDescriptorPropertyValueBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.ArchivalTaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.ArchiveDataDescriptor;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;

/**
 * Collects properties configured by IArchivedProperty implementations and sets them in the data descriptor
 * used by the archiver.
 */
public class CollectConfigurableMetadataAction extends TaskObjectAction
{
    private final static String ACTIONCLASSNAME = "collectMetadata";
    /**
     * Query column i holds the value of properties[i], so this array must keep its order after
     * construction.
     */
    private final CMProperty[] properties;
    private final Map<CMProperty, IArchivedProperty> propertiesMap;
    private final IDataDescriptorPropertyValueBuilder propertValueBuilder;
    
    public CollectConfigurableMetadataAction(ArchivalTaskContext taskContext, Map<CMProperty, IArchivedProperty> properties, 
                                       IDataDescriptorPropertyValueBuilder propertValueBuilder)
    {
        super(taskContext);
        propertiesMap = properties;
        this.properties = createPropertiesArray(properties);
        this.propertValueBuilder = propertValueBuilder;
    }
    
    /**
     * Copies the key set into an array sized to it, in the key set's iteration order. An empty map
     * gives an empty array, so the query then requests no properties.
     */
    protected CMProperty[] createPropertiesArray(Map<CMProperty, ?> reportProps)
    {
        Set<CMProperty> set = reportProps.keySet();
        CMProperty[] properties = new CMProperty[set.size()];
        properties = set.toArray(properties);
        return properties;
    }
    
    public void execute(String searchPath) throws CMException
    {
        CMStorePath reportStorePath = new CMStoreXPath(searchPath);
        CMStoreQueryResults queryResults = null;
        try
        {
            getLockManager().requestLocks(reportStorePath);
            // The read uses the task's security permissions, and the object stays locked from
            // before the query until finally.
            queryResults = getStore().executeQuery(reportStorePath, properties, null, 0, 
                                                      getTaskContext().getTaskSecurityContext().getPermissions(), null, 0, 0);

            if (simulatedException.doCreateSimulatedException(AdvancedSettings.CLEANUPTASKTESTVARIABLE, ACTIONCLASSNAME))
            {
                simulatedException.throwNewSimulatedException(toString());
            }

            // Only the first row is used. A missing row throws a CMException, which the catch
            // below reports and rethrows unchanged.
            if (!queryResults.next())
            {
                throw new CMException("cmObjectNotFoundPath");
            }

            for (int index = 0; index < properties.length; index++)
            {
                CMProperty cmProperty = properties[index];
                // The object ID and acquisition flag belong to the row, so they are the same on
                // every pass; they are passed along with each value.
                int objectId = queryResults.getObjectID();
                IArchivedProperty archivedProperty = propertiesMap.get(cmProperty);
                // The index matches properties[index] because the query requested its columns in
                // this array's order.
                Object propertyValueObject = queryResults.getValue(index);
                boolean wasAcquired = queryResults.wasAcquired();
                setValue(archivedProperty, propertyValueObject, wasAcquired, objectId, cmProperty);
            }
        }
        catch (CMException ce)
        {
            // A CMException keeps its own message; any other throwable is reported and then
            // wrapped under the collect metadata key.
            getTaskErrorReporter().reportFailure(searchPath, ce, "cmCollectMetadataFailureMessage");
            throw ce;
        }
        catch (Throwable t)
        {
            getTaskErrorReporter().reportFailureThrowable(searchPath, t, "cmCollectMetadataFailureMessage");
            throw new CMException(t, "cmCollectMetadataFailureMessage");
        }
        finally
        {
            if (queryResults != null)
            {
                queryResults.release();
            }

            getLockManager().releaseLocks();
            simulatedException.incrementCounter();
        }
    }

    private void setValue(IArchivedProperty property, Object propertyValueObject, boolean wasAcquired, int objectId, CMProperty cmProperty)
    throws CMException
    {
        // A null value skips wrapping and reaches the setter as null.
        if (propertyValueObject != null)
        {
            // For temp file properties every non-null value is spooled; for the rest only Readers
            // and InputStreams are wrapped.
            if (property.useTempFile())
            {
                propertyValueObject = wrapValueForTempFile(propertyValueObject, objectId, cmProperty);
            }
            else
            {
                propertyValueObject = wrapValue(propertyValueObject);
            }
        }
        
        IArchivedPropertyValueSetter setter = property.getPropertyValueSetter();
        setter.setValue(getContextArchiveDataDescriptor(), propertyValueObject, wasAcquired, cmProperty);
    }
    

    private Object wrapValue(Object propertyValueObject)
    {
        // For property values of type InputStream or Reader, set the value to a wrapped property value
        // that will read from the InputStream or Reader. All other types are returned unchanged.
        if (propertyValueObject instanceof Reader)
        {
            propertyValueObject = propertValueBuilder.createReaderPropertyValue((Reader)propertyValueObject);
        }
        else if (propertyValueObject instanceof InputStream)
        {
            propertyValueObject = propertValueBuilder.createInputStreamPropertyValue((InputStream)propertyValueObject);
        }
        return propertyValueObject;
    }
        
    /**
     * For example, a CMString holding "abc" becomes a StringReader over "abc" and goes to the
     * Reader overload, while an InputStream goes straight to the InputStream overload.
     */
    private Object wrapValueForTempFile(Object propertyValueObject, int objectId, CMProperty cmProperty)
    throws CMException
    {
        // Turn any value that is not already an InputStream or Reader into a StringReader.
        propertyValueObject = toInputStreamOrReader(propertyValueObject);
        
        // Wrap the InputStream or Reader in a temp file property value; failures are rethrown
        // as a temp file writing error.
        try
        {
            if (propertyValueObject instanceof InputStream)
            {
                propertyValueObject = propertValueBuilder.createTempFileInputStreamPropertyValue((InputStream)propertyValueObject, cmProperty, objectId);
            }
            else if (propertyValueObject instanceof Reader)
            {
                propertyValueObject = propertValueBuilder.createTempFileInputStreamPropertyValue((Reader)propertyValueObject, cmProperty, objectId);
            }
        } 
        catch (CMException e)
        {
            // The builder's CMException is kept as the cause and wrapped under the temp file key.
            throw new CMException(e, "cmErrorWritingTempFile");
        }
        return propertyValueObject;
    }
    
    /**
     * CMString is checked first, so its string value is used and not its toString. Any other
     * object that is not a stream or reader becomes a StringReader over its toString; for example,
     * an object whose toString is "42" becomes a reader of "42".
     */
    private Object toInputStreamOrReader(Object propertyValueObject)
    {
        if (propertyValueObject instanceof CMString)
        {
            // Convert a String into a StringReader
            return new StringReader(((CMString)propertyValueObject).getValue());
        }
        else if (!(propertyValueObject instanceof InputStream) && !(propertyValueObject instanceof Reader))
        {
                // Convert any other value into its string value and then into a StringReader.
                return new StringReader(propertyValueObject.toString());
        }
        // For an InputStream or Reader we want to return the InputStream or Reader itself.
        return propertyValueObject; 
    }

    
    /**
     * The cast holds only if the context's descriptor is an ArchiveDataDescriptor; otherwise it
     * throws ClassCastException.
     */
    public ArchiveDataDescriptor getContextArchiveDataDescriptor()
    {
        return (ArchiveDataDescriptor)getTaskContext().getDataDescriptor();
    }
    
    /**
     * Narrows the inherited context to ArchivalTaskContext, the type the constructor requires.
     */
    protected ArchivalTaskContext getTaskContext()
    {
        return (ArchivalTaskContext)super.getTaskContext();
    }
}
