/*
 * Builds the value handler for a configured property, either by instantiating a named handler
 * class through reflection or by falling back to PropertyValueMetadataHandler. The property and
 * metadata names are passed to whichever handler is made.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;
import com.norbevia.cm.repositoryPluginFramework.PropertyValueMetadataHandler;

import java.lang.reflect.Constructor;

class PropertyValueHandlerFactory
{

    IPropertyValueHandler createValueHandler(String propertyValueHandlerName,
                                             String propertyName,
                                             String metadataName)
    {
        // At least one of the handler class name and the property name must be given; with both
        // null there is nothing to build.
        if (propertyValueHandlerName == null && propertyName == null)
        {
            
            throw new IllegalStateException("cannot create a property value handler");
        }
        
        if (propertyValueHandlerName != null)
        {
            try
            {
                // The named class must be loadable, must declare a constructor taking the property
                // name and the metadata name as two Strings, and must be an IPropertyValueHandler.
                // Any failure in loading, constructor lookup, construction or the cast is rethrown
                // as an IllegalStateException that keeps only the cause's message.
                Class<?> handlerClass = Class.forName(propertyValueHandlerName);
                Constructor<?> propertyHandlerConstructor = handlerClass.getDeclaredConstructor(new Class[] {
                    String.class, String.class});
                IPropertyValueHandler valueHandler = (IPropertyValueHandler)propertyHandlerConstructor.newInstance(new Object[] {
                    propertyName, metadataName});
                return valueHandler;
            }
            catch (Exception ex)
            {
                throw new IllegalStateException("cannot create a property value handler because " + ex.getMessage());
            }
        }
        
        // Reached only when no class name was given, so propertyName is non-null here by the check
        // above.
        return new PropertyValueMetadataHandler(propertyName, metadataName);
        
    }

}
