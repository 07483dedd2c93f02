package com.norbevia.cm.properties;

/**
 * A navigation entry: localized names plus the target object references.
 */
public interface CMNavigationPath extends CMPropertyValue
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
    public CMBaseClassArray getTarget( );
}
