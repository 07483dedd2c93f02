/*
 * Base for node-set plugins: keeps the store metadata that PluginFactory hands every plugin, and
 * fixes the node-set return type and a non-internal flag; subclasses still supply getId,
 * getArgTypes and execute.
 */
package com.norbevia.cm.dbstore.plugins;

import com.norbevia.cm.dbstore.CMStoreMetadata;

public abstract class NodeSetFunctionBaseImpl
    implements NodeSetFunction
{
    // /////////////////////////////////////////////
    // Instance fields
    // /////////////////////////////////////////////

    protected final CMStoreMetadata metadata;

    // /////////////////////////////////////////////
    // Methods
    // /////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param metadata
     */
    public NodeSetFunctionBaseImpl(CMStoreMetadata metadata)
    {
        // Subclasses need a public constructor taking exactly CMStoreMetadata, because
        // PluginFactory.loadPlugin looks that signature up by reflection.
        this.metadata = metadata;
    }

    @Override
    public int getReturnType()
    {
        // node set
        return 1;
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    // ////////////////////////////////////////////////////////////
    // Aliased methods
    // ////////////////////////////////////////////////////////////
    /**
     * Alias for getId().
     */
    public int getID()
    {
        // Delegates, so overriding getId alone changes both names.
        return getId();
    }
}
