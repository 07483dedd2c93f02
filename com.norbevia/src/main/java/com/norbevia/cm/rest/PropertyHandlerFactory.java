package com.norbevia.cm.rest;

/**
 * Factory that returns a {@link PropertyHandler} for a specified property.
 */
public interface PropertyHandlerFactory
{
    boolean isSupportedProperty(String name);
    /**
     * Callers check isSupportedProperty first, since nothing here defines the result for
     * unsupported names.
     */
    PropertyHandler getHandler(String name);
}
