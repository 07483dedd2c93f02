/*
 * Exposes the root of the object type tree and the character mappings.
 */
package com.norbevia.cm.repository.plugin.configuration;

import java.util.Map;

public interface IWriteConfiguration
{

    IRepositoryObjectType getRootObjectType();
    Map<String, String> getCharacterMappings();

}
