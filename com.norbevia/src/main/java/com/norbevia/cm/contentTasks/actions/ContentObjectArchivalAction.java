package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.ArchivalTaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.DataObjectBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.IDataDescriptorBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.WriteDataOptionsBuilder;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.DataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.DataObject;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.OperationResult;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryMessage;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;

import java.util.Properties;

/**
 * Action that archives a report output version or execution parameters object by writing object data to the archiving
 * repository plugin.
 * 
 */
public class ContentObjectArchivalAction extends TaskObjectAction
{
    private static final String ACTIONCLASSNAME = "archive";

    RepositoryConnection connection;
    DataObjectBuilder objectBuilder;
    IDataDescriptorBuilder descriptorBuilder;
    WriteDataOptionsBuilder optionsBuilder;

    /**
     * Construct archival action object with the specified context, repository connection, data object builder, data
     * descriptor builder and write data options builder.
     * 
     * @param taskContext
     *            the task context.
     * @param connection
     *            repository connection.
     * @param objectBuilder
     *            data object builder.
     * @param descriptorBuilder
     *            data descriptor builder.
     * @param optionsBuilder
     *            write data options builder.
     */
    public ContentObjectArchivalAction(ArchivalTaskContext taskContext, RepositoryConnection connection,
        DataObjectBuilder objectBuilder, IDataDescriptorBuilder descriptorBuilder,
        WriteDataOptionsBuilder optionsBuilder)
    {
        super(taskContext);
        this.connection = connection;
        this.objectBuilder = objectBuilder;
        this.descriptorBuilder = descriptorBuilder;
        this.optionsBuilder = optionsBuilder;
    }

    @Override
    public void execute(String objectSearchPath) throws CMException
    {
        try
        {
            // The data object is added to the shared task context descriptor before the descriptor
            // is built, so the builder sees it under the "data" property.
            DataObject dataObject = objectBuilder.createDataObject(objectSearchPath);
            ArchivalTaskContext actionContext = getTaskContext();
            actionContext.getDataDescriptor()
                .addProperty(new DataDescriptorProperty(getDataPropertyName(), dataObject));

            IDataDescriptor descriptor = descriptorBuilder.createDataDescriptor(getTaskContext());
            // Null when the descriptor has no defaultName property; that null is passed on to the
            // options builder.
            String reportDefaultNameProperty = getDataDescriptorPropertyValue(getDefaultnamePropertyName());
            Properties options = optionsBuilder.createWriteDataOptions(reportDefaultNameProperty);
            // The simulated failure is raised after the descriptor and options are built but
            // before writeData, so a test run never writes to the repository.
            if (simulatedException.doCreateSimulatedException(AdvancedSettings.CLEANUPTASKTESTVARIABLE,
                ACTIONCLASSNAME))
            {
                simulatedException.throwNewSimulatedException(this.toString());
            }
            OperationResult saveDataResult = connection.writeData(descriptor, options);
            if (!saveDataResult.isSuccess())
            {
                // Stays empty when the result carries no message, so the error always has an
                // ERRORSTRING parameter.
                String messageString = "";
                if (saveDataResult.hasMessage() && saveDataResult.getMessage() != null)
                {
                    RepositoryMessage message = saveDataResult.getMessage();
                    messageString = message.getMessage();
                }
                throw new CMException("cmSaveToRepositoryPluginErrorMessage", new CMException.Parm("ERRORSTRING",
                    messageString));
            }
        }
        catch (CMException ce)
        {
            throw ce;
        }
        catch (Exception e)
        {
            // Any other Exception is wrapped in the same message id, with its localized message as
            // the error string.
            throw new CMException(e, "cmSaveToRepositoryPluginErrorMessage", new CMException.Parm[] { new CMException.Parm(
                "ERRORSTRING", e.getLocalizedMessage()) });
        }
        catch (Throwable t)
        {
            // Errors and other non-Exception throwables are passed on unchecked, wrapped in a
            // RuntimeException.
            throw new RuntimeException(t);
        }
        finally
        {
            // The counter is incremented on every call, whether it succeeds or fails, so the
            // simulated-failure count follows the number of attempts.
            simulatedException.incrementCounter();
        }
    }

    /**
     * This name is the key under which the built data object is stored on the context descriptor.
     */
    private String getDataPropertyName()
    {
        return "data";
    }

    /**
     * Get the name of the data descriptor defaultName property.
     * 
     * @return the name of the defaultName property.
     */
    protected String getDefaultnamePropertyName()
    {
        return CMProperty.DEFAULTNAME.getName();
    }

    /**
     * Get the name of the data descriptor format property.
     * 
     * @return the name of the format property.
     */
    protected String getFormatPropertyName()
    {
        return CMProperty.FORMAT.getName();
    }

    /**
     * Get the data descriptor associated with this action task.
     * 
     * @return the data descriptor object.
     */
    protected IDataDescriptor getDataDescriptor()
    {
        return getTaskContext().getDataDescriptor();
    }

    /**
     * Get the value of the specified data descriptor property.
     * 
     * @param name
     *            the name of the property to get the value of.
     * @return return the string value of the specified property on the data descriptor.
     */
    protected String getDataDescriptorPropertyValue(String name)
    {
        IDataDescriptorProperty property = getDataDescriptor().getProperty(name);
        if (property != null)
        {
            return property.getStringValue();
        }
        return null;
    }

    /**
     * Get the task context.
     * 
     * @return the task context.
     */
    @Override
    protected ArchivalTaskContext getTaskContext()
    {
        // The constructor only accepts an ArchivalTaskContext, so this cast holds for contexts
        // passed in here.
        return (ArchivalTaskContext) super.getTaskContext();
    }

}
