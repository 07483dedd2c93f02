/*
 * Builds the helper objects an archival task needs and creates the actions that archive, clean up
 * and collect metadata for content objects. initialize must run first: it fetches the temp file
 * cache, builds the output data object, descriptor, write options and property value builders from
 * it, and creates the user agent factory; until then these fields are null. The builders are
 * single instances shared by every action this object creates. Repository connections are opened
 * per tenant and wired to counters held in static fields, so time and written bytes from every
 * connection are recorded in the same counters.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.archiving.ArchivalTempFileCache;
import com.norbevia.cm.archiving.DataDescriptorPropertyValueBuilder;
import com.norbevia.cm.archiving.IArchivedProperty;
import com.norbevia.cm.archiving.IDataDescriptorPropertyValueBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.ArchivalTaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.ArchiveDataDescriptorBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.ArchiveWriteDataOptionsBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.DataObjectBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.contentTasks.cleanupTask.IDataDescriptorBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.IStoreWithLockManager;
import com.norbevia.cm.contentTasks.cleanupTask.OutputDataObjectBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.WriteDataOptionsBuilder;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.AllInOneCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.externalRepository.RepositoryConnectionProvider;
import com.norbevia.cm.externalRepository.RepositoryHttpClientFactory;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryDataSizeCounter;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryTimer;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryUserAgentFactory;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMTempFileCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Class that builds objects required by and creates actions used by, an
 * archive task.
 */
public class ArchivalTaskActionBuilder implements IArchivalTaskActionBuilder
{
    final static String REPOSITORY_URL_NAMESPACE = "repository:"; //$NON-NLS-1$

    private final ArchivalTaskContext taskContext;
    private final RepositoryConnectionProvider repositoryConnectionProvider;
    
    // Instance variables used by the archival process
    private DataObjectBuilder objectBuilder;
    private WriteDataOptionsBuilder optionsBuilder;
    private IDataDescriptorBuilder descriptorBuilder;
    private IDataDescriptorPropertyValueBuilder propertyValueBuilder;
    private IRepositoryUserAgentFactory userAgentFactory;
    private CMTempFileCache tempFileCache;
    private String repositoryConnectionName;

    /**
     * Static and shared by every builder instance; timer wraps it, and each connection's
     * RepositoryTimer feeds this counter through that timer.
     */
    public static Counter inRepository = new AllInOneCounter().makeThreadLocal();
    private static Timer timer = new Timer(inRepository);
    
    /**
     * Static counter that every connection's RepositoryDataSizeCounter wraps, so bytes written by
     * all archive connections are recorded in this one counter.
     */
    public static Counter repositoryDataSize = new AccumulatingCounter().makeThreadLocal();

    public ArchivalTaskActionBuilder(ArchivalTaskContext taskContext, String repositoryConnectionName, 
                                     RepositoryConnectionProvider repositoryConnectionProvider)
    {
        this.taskContext = taskContext;
        this.repositoryConnectionName = repositoryConnectionName;
        this.repositoryConnectionProvider = repositoryConnectionProvider;
    }
    
    /**
     * Must be called before any create or connection method. The temp file cache is fetched first
     * because setArchivalBuilders passes it to both the output data object builder and the
     * property value builder.
     */
    public void initialize()
    {
        tempFileCache = ArchivalTempFileCache.get();
        setArchivalBuilders();
        userAgentFactory = createUserAgentFactory();
    }
    
    /**
     * Overridable hook, called once from initialize; its result is passed to every repository
     * connection opened by getArchiveConnection.
     */
    protected IRepositoryUserAgentFactory createUserAgentFactory()
    {
        return new RepositoryHttpClientFactory();
    }

    
    /**
     * Creates fresh builder instances each time it runs, replacing whatever the fields held
     * before.
     */
    private void setArchivalBuilders()
    {
        // The output builder gets the store and lock manager from the task context and the shared
        // temp file cache.
        setOutputDataObjectBuilder(new OutputDataObjectBuilder(getStoreWithLockManager(), tempFileCache));
        setArchiveDataDescriptorBuilder(new ArchiveDataDescriptorBuilder());
        setWriteDataOptionsBuilder(new ArchiveWriteDataOptionsBuilder());
        setPropertyValueBuilder(new DataDescriptorPropertyValueBuilder(tempFileCache)); 
    }

    /**
     * Overridable source of the store and lock manager; the output data object builder and
     * getStore both read through it, so an override changes both.
     */
    protected IStoreWithLockManager getStoreWithLockManager()
    {
        return getTaskContext().getStoreWithLockManager();
    }

    private ArchivalTaskContext getTaskContext()
    {
        return taskContext;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.cm.contentTasks.actions.IArchivalTaskActionBuilder#createObjectArchivalAction
     * (com.norbevia.cm.repositoryPluginAPI.RepositoryConnection)
     */
    public IContentObjectAction createObjectArchivalAction(RepositoryConnection archiveConnection)
                    throws CMException
    {
        // Pass an empty Properties object as the base options
        Properties options = new Properties();
        optionsBuilder.setBaseOptions(options);       
        
        // The action receives the same builder instances this object holds, so every archival
        // action created here shares the options builder whose base options were just set.
        return new ContentObjectArchivalAction(getTaskContext(), archiveConnection, objectBuilder, descriptorBuilder, optionsBuilder);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.cm.contentTasks.actions.IArchivalTaskActionBuilder#createCleanupAction()
     */
    public IContentObjectAction createCleanupAction()
    {
        // Cleanup needs only the task context, whose data descriptor it empties after the other
        // actions have used it.
        return new CleanupAction(getTaskContext());
    }

    private CMStore getStore()
    {
        return getStoreWithLockManager().getStore();
    }

    /**
     * Set the OutputDataObjectBuilder object builder used by the archival
     * process.
     */
    private void setOutputDataObjectBuilder(DataObjectBuilder objectBuilder)
    {
        this.objectBuilder = objectBuilder;
    }

    /**
     * Set the WriteDataOptionsBuilder options builder used by the archival
     * process.
     */
    private void setWriteDataOptionsBuilder(WriteDataOptionsBuilder optionsBuilder)
    {
        this.optionsBuilder = optionsBuilder;
    }

    /**
     * Set the ArchiveDataDescriptorBuilder descriptor builder used by the archival
     * process.
     */
    private void setArchiveDataDescriptorBuilder(IDataDescriptorBuilder descriptorBuilder)
    {
        this.descriptorBuilder = descriptorBuilder;
    }

    /**
     * Set the IDataDescriptorPropertyValueBuilder descriptor builder used by the archival
     * process.
     */
    private void setPropertyValueBuilder(IDataDescriptorPropertyValueBuilder propertyValueBuilder)
    {
        this.propertyValueBuilder = propertyValueBuilder;
    }
    
    /*
     * Opens the repository connection for the given tenant and attaches the time and data size counters to it.
     */
    public RepositoryConnection getArchiveConnection(int tenantID) throws CMException
    {
        String repositoryConnectionName = getRepositoryConnectionName();
        // Opens the connection through the provider with the task store, the configured name, the
        // tenant and the user agent factory from initialize, so initialize must already have run.
        RepositoryConnection archiveConnection = repositoryConnectionProvider.getRepositoryConnection(getStore(), repositoryConnectionName, tenantID, "CM", null, userAgentFactory);
            
        // Each connection gets its own timer wrapper, but every wrapper feeds the one static
        // timer, so time spent in any connection lands in inRepository.
        IRepositoryTimer repositoryTimer = createRepositoryTimer();
        archiveConnection.setTimeCounter(repositoryTimer);
        
        // The byte counter wrapper is also new for each connection, while the repositoryDataSize
        // counter underneath is shared.
        IRepositoryDataSizeCounter repositoryWrittenBytes = createRepositoryDataSizeCounter();
        archiveConnection.setDataSizeCounter(repositoryWrittenBytes);

        return archiveConnection;
    }
    
    /**
     * Package-private factory, so a subclass in the same package can substitute the counter
     * attached to each connection.
     */
    RepositoryDataSizeCounter createRepositoryDataSizeCounter()
    {
        return new RepositoryDataSizeCounter(repositoryDataSize);
    }

    
    IRepositoryTimer createRepositoryTimer()
    {
        return new RepositoryTimer(timer);
    }
    
    String getRepositoryConnectionName()
    {
        return repositoryConnectionName;
    }

    /**
     * Archived property names are resolved against the class before the action is built, so an
     * unknown name fails here with IllegalStateException and not later, when the action runs.
     */
    public IContentObjectAction createCollectMetadataAction(CMObjectClass cmObjClass, Collection<IArchivedProperty> archivedProperties)
    {
        Map<CMProperty, IArchivedProperty> mappedProperties = mapProperties(archivedProperties, cmObjClass);
        return createCollectMetadataAction(getTaskContext(), mappedProperties);
    }
    
    /**
     * Overridable hook; the action receives the property value builder created in initialize.
     */
    protected CollectConfigurableMetadataAction createCollectMetadataAction(ArchivalTaskContext context, Map<CMProperty, IArchivedProperty> properties)
    {
        return new CollectConfigurableMetadataAction(context, properties, propertyValueBuilder);
    } 

    /*
     * Map the names of the archived properties to the CMProperty instances of the given class.
     */
    private Map<CMProperty, IArchivedProperty> mapProperties(Collection<IArchivedProperty> archivedProperties, CMObjectClass cmObjClass)
    {
        // Keyed by CMProperty: if two archived properties resolve to the same CMProperty, the
        // later one replaces the earlier, so the map can have fewer entries than the input. An
        // empty input gives an empty map.
        Map<CMProperty, IArchivedProperty> mappedProperties = new HashMap<CMProperty, IArchivedProperty>();
        
        for (IArchivedProperty property : archivedProperties)
        {
            String propertyName = property.getName();
            CMProperty cmProperty = cmObjClass.getProperty(propertyName);
            // A name missing from the class aborts the whole mapping, and no partial map is
            // returned.
            if (cmProperty == null)
            {
                throw new IllegalStateException(
                                                "Property '" + propertyName + "' does not exist for class '" + cmObjClass.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            mappedProperties.put(cmProperty, property);
        }
        
        return mappedProperties;
    }
}
