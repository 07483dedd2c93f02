/*
 * Defines the minimal plugin contract: every implementation reports a name string.
 */
package com.norbevia.cm.dbstore.plugins;

public interface Plugin
{
    public String getName();
}
