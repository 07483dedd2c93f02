/*
 * Keeps an ordered, duplicate-free list of object class names that can be read from and written to
 * a plain text file, one name per line. add and remove set the changed flag only when they really
 * alter the list. save writes nothing unless that flag is set.
 */
package com.norbevia.cm.cmbrowser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ObjectClassCache
{
	private ArrayList<String> objectClassList;
	private boolean changedSinceLoad;
	
	public ObjectClassCache()
	{
		objectClassList = new ArrayList<String>();
	}
	
	public void remove(String objectClass)
	{
		if (objectClassList.remove(objectClass))
			setChangedSinceLoad(true);
	}
	
	public void add(String objectClass)
	{
		// Duplicates are ignored, including repeated lines in a loaded file.
		if (!contains(objectClass))
		{
			setChangedSinceLoad(true);
			objectClassList.add(objectClass);
		}
	}
	
	public String[] getObjectClasses()
	{
		// Returns a copy, so edits to the array do not affect the cache.
		String[] result = new String[objectClassList.size()];
		for (int i=0; i<objectClassList.size(); i++)
			result[i] = objectClassList.get(i);
		return result;
	}
	
	public boolean contains(String objectClass)
	{
		return objectClassList.contains(objectClass);
	}
	
	public void load(File file) throws IOException
	{
		// A missing file is created empty and nothing is read from it.
		if (!file.exists())
		{
			file.createNewFile();
			return;
		}
		
		BufferedReader fileReader = null;
		try
		{
			fileReader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = fileReader.readLine()) != null)
			{
				add(line);
			}
		}
		finally
		{
			if (fileReader != null)
				fileReader.close();
		}
	}
	
	public void save(File file) throws IOException
	{
		if (!hasChangedSinceLoad())
			return;
		
		PrintWriter printer = null;
		try
		{
			// FileWriter truncates the file, so the whole list is rewritten in insertion order.
			printer = new PrintWriter(new FileWriter(file));
			for (int i=0; i<objectClassList.size(); i++)
			{
				printer.println(objectClassList.get(i));
			}
		}
		finally
		{
			if (printer != null)
				printer.close();
		}
	}

	public boolean hasChangedSinceLoad()
	{
		return changedSinceLoad;
	}

	public void setChangedSinceLoad(boolean changed)
	{
		changedSinceLoad = changed;
	}
}
