package com.norbevia.cm.deployment;

import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMDeploymentArchive;
import com.norbevia.cm.util.CMStringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Class is used for reading a list of all of the home folders that should be included in an import.
 *
 */
public class HomeFolderIndex
{

	/**
	 * Document ID mapped to the traversal IDs on its path up the tree, as read from the index
	 * file.
	 */
	private HashMap<String, int[]> lineage = new HashMap<String, int[]>();

	/**
	 * A set of the IDs of home folders that are included in the deployment archive and are referenced by something in the export.
	 */
	private BitSet references = new BitSet();

	public HomeFolderIndex()
	{
	}

	/**
	 * Add the current set of references to the bitmap of marked IDs.
	 *
	 * @param references
	 *     The current set of references.
	 */
	public void addReferences(CMStringArray references)
	{
		if (references == null)
		{
			return;
		}

		for (int i = 0; i < references.getSize(); i++)
		{
			String docId = references.getString(i);
			if (docId == null || docId.isEmpty())
			{
				continue;
			}

			// Every ID on the path is marked, so ancestor folders are kept along with the
			// document.
			int[] line = lineage.get(docId);
			if (line != null)
			{
				for (int id : line)
				{
					this.references.set(id);
				}
			}
		}
	}

	/**
	 * Determine if the object passed is referenced by something that's being imported and should be included in the deployment archive.
	 *
	 * @param id
	 *     The traversal ID of the object
	 *
	 * @return true if the object is referenced, false otherwise.
	 */
	public boolean isReferenced(int id)
	{
		return references.get(id);
	}

	public void loadFrom(CMDeploymentArchive archive) throws CMException
	{
		InputStream is = archive.getInputStream(HomeFolderIndexWriter.INDEX_NAME);
		try
		{
			load(is);
		}
		catch (IOException e)
		{
			throw new CMException(e, "cmArchiveBad",
					new CMException.Parm[]{new CMException.Parm("Archive", archive.getName())});
		}
	}

	/**
	 * Reads index lines of the form "documentId id id ..." from the stream.
	 */
	protected void load(InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));

		String line;
		while ((line = reader.readLine()) != null)
		{
			// A line with only a document ID gives an empty ID array; a non-numeric ID throws
			// NumberFormatException.
			ArrayList<String> parts = CMStringUtils.split(line, ' ');
			
			int[] ids = new int[parts.size()-1];
			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = Integer.parseInt(parts.get(i+1));
			}
			lineage.put(parts.get(0),ids);
		}
	}

}
