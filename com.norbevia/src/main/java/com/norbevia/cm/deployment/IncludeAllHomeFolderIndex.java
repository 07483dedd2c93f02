package com.norbevia.cm.deployment;

import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMDeploymentArchive;

/**
 * Represents a home folder index that includes all home folders.
 *
 */
public class IncludeAllHomeFolderIndex extends HomeFolderIndex
{

	public IncludeAllHomeFolderIndex()
	{
	}

	@Override
	public void addReferences(CMStringArray references)
	{
		// Do nothing
	}

	@Override
	public boolean isReferenced(int id)
	{
		return true;
	}
	
	@Override
	public void loadFrom(CMDeploymentArchive archive) throws CMException
	{
		// Do nothing
	}

}
