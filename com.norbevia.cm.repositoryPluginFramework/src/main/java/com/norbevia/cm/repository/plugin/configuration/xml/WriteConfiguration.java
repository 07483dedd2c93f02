/*
 * Mutable holder for the write settings: the root object type and the character mappings. Both
 * stay null until their setters are called.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryObjectType;
import com.norbevia.cm.repository.plugin.configuration.IWriteConfiguration;

import java.util.Map;

class WriteConfiguration implements IWriteConfiguration
{
	private IRepositoryObjectType rootObjectType;
	private Map<String, String> characterMappings;

	WriteConfiguration()
	{
	}
	
	void setRootObjectType(IRepositoryObjectType objectType)
	{
		this.rootObjectType = objectType;
	}
	
	@Override
	public IRepositoryObjectType getRootObjectType() {
		return this.rootObjectType;
	}

	void setCharacterMappings(Map<String, String> characterMappings)
	{
		// The map is stored as given, so later changes to the caller's map show through
		// getCharacterMappings.
		this.characterMappings = characterMappings;
	}
	
	@Override
	public Map<String, String> getCharacterMappings() {
		
		return this.characterMappings;
	}

}
