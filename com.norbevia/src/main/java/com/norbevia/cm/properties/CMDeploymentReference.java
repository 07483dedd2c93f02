package com.norbevia.cm.properties;

/**
 * A named deployment entry: localized names plus a list of object references.
 */
public interface CMDeploymentReference extends CMPropertyValue
{
    /**
     * Return the multiple localized names assigned to this entry.
     * 
     * @return
     */
    public CMLocalizedStringArray getName( );

    /**
     * Returns the child reference entries
     * 
     * @return
     */
    public CMBaseClassArray getObjects( );
}
