/*
 * Holds an archived property's name, the value setter that writes its value into a metadata
 * descriptor, and whether it uses a temp file. All three are set once at construction.
 */
package com.norbevia.cm.archiving;

public class ArchivedProperty implements IArchivedProperty
{
	String name;
	private IArchivedPropertyValueSetter valueSetter;
	private boolean useTempFile;
	
	public ArchivedProperty(String name, IArchivedPropertyValueSetter valueSetter, boolean useTempFile)
	{
		this.name = name;
		this.valueSetter = valueSetter;
		this.useTempFile = useTempFile;		
	}
	@Override
	public String getName()
	{
		return name;
	}
	@Override
	public IArchivedPropertyValueSetter getPropertyValueSetter()
	{
		return valueSetter;
	}
	@Override
	public boolean useTempFile()
	{
		return useTempFile;
	}
}
