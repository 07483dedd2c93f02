package com.norbevia.cm.util;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.constants.CMSOAPConstants.XMLNamespace;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Maps namespace prefixes to namespaces.
 * It maintains a LinkedList of Entry objects, most recently added first, so that removing
 * a prefix can restore an earlier binding of the same prefix.
 */
public class CMNamespacePrefixes extends java.util.LinkedList<Object>
{
	/**
	 * Serializable implementation identifier.
	 */
	private static final long serialVersionUID = -4353751892125409168L;
	/**
	 * The data element in the LinkedList.
	 */
	public static class Entry
	{
		/**
		 * Constructor
		 * @param sPrefix - Prefix associated with the namespace
		 * @param namespace - XMLNamespace object.
		 */
		public Entry(String sPrefix, CMSOAPConstants.XMLNamespace namespace)
		{
			this.namespace_ = namespace;
			sPrefix_ = sPrefix;
			// An empty prefix is stored as null, so the default namespace is represented by null.
			if( sPrefix_ != null && sPrefix_.length() == 0 )
				sPrefix_ = null;
			if( namespace != null )
				sNamespace_= namespace.getUri();
		}

		/**
		 * The namespace that corresponds to the selected prefix
		 */
		public String sNamespace_;
		/**
		 * The namespace that corresponds to the selected prefix, as an XMLNamespace
		 */
		public CMSOAPConstants.XMLNamespace namespace_;
		/**
		 * The prefix
		 */
		public String sPrefix_;
	}

	public CMNamespacePrefixes()
	{
		super();
	}
	
	public CMNamespacePrefixes(boolean bImport)
	{
		super();
		bDoingImport_ = bImport;
	}
	
	/**
	 * Adds a new entry to the namespace map.
	 * @param prefix - The prefix associated with the namespace URL
	 * @param namespace - The URL that defines the namespace.
	 */
	public void add(String prefix, String namespace)
	{
		// avoid adding empty ones
		if (prefix != null && prefix.length() == 0)
		{
			return;
		}
		
		XMLNamespace ns = null;
		if (namespace != null)
		{
			ns = CMSOAPConstants.findXMLNamespace(namespace);
			if (ns ==null && bDoingImport_)
			{
				// during import, map the version 2 BIBUS namespace to NS_BIBUS
				if (namespace.equals("http://developer.norbevia.com/schemas/bibus/2/"))
				{
					ns = CMSOAPConstants.NS_BIBUS;
				}
			}
		}
		Entry e = new Entry(prefix, ns);
		// Inserted at the head so the newest binding hides older ones with the same prefix until
		// it is removed.
		add(0, e);
		if (mNames_ == null)
			mNames_ = new HashMap<String, XMLNamespace>();
		// The map mirrors the newest binding for each prefix for quick lookup in findNS.
		mNames_.put(prefix, ns);
	}

	/**
	 * Deletes the map entry with the given prefix.
	 * Assumption: no namespace and no prefix is signalled by
	 * an empty string.
	 * @param prefix - The prefix associated with the namespace entry that is to be removed.
	 */
	public void remove(String prefix)
	{
		Entry ns = null;
		String sPrefix = null;
		
		// Returns early for null prefixes, so the null branch of the match test below is never
		// used here.
		if (prefix == null || prefix.length() == 0)
			return;
		
		ListIterator<Object> iter = listIterator(0);
		while (iter.hasNext())
		{
			ns = (Entry)iter.next();
			sPrefix = ns.sPrefix_;

			//Both null, delete; one null and the other not, no match ->
			//continue
			if (sPrefix == null && prefix == null
					|| (sPrefix != null && prefix != null
							&& sPrefix.compareTo(prefix) == 0))
			{
				// Only the first, newest match is removed, which exposes the previous binding.
				iter.remove();
				if (mNames_ != null)
				{
					mNames_.remove(prefix);
					// Restores the older binding in the map; if none remains, the prefix stays
					// absent.
					XMLNamespace nsNew = findNSInLinkedList(prefix);
					if (nsNew != null)
						mNames_.put(prefix, nsNew);
				}
				// stop when the entry is removed
				break;
			}

		}
	}
	
	/**
	 * Returns an XMLNamespace object given a prefix
	 * @param prefix - The prefix whose namespace object is to be retrieved
	 * @return XMLNamespace - The XMLNamespace associated with this prefix
	 */
	private XMLNamespace findNSInLinkedList(String prefix)
	{
		XMLNamespace ret = null;
		ListIterator<Object> iter = listIterator(0);
		while (iter.hasNext())
		{
			Entry nsEntry = (Entry) iter.next();
			
			String targetPrefix = nsEntry.sPrefix_;
			
			// Entries are searched from the head, so the most recent binding is found first.
			if ((prefix == null && targetPrefix == null) 
					|| (prefix != null
							&& targetPrefix != null
							&& targetPrefix.compareTo(prefix) == 0))
			{
				ret = nsEntry.namespace_;
				break;
			}
		}
		return ret;
	}
	
	public XMLNamespace findNS(String prefix)
	{
		XMLNamespace ret = null;
		if (mNames_ != null)
			ret= mNames_.get(prefix);
		return ret;
	}
	
	/**
	 * Map of all Namespace objects
	 */
	private HashMap<String, XMLNamespace> mNames_ = new HashMap<String, XMLNamespace>();
	/**
	 * Are we in the middle of an import?
	 */
	private boolean bDoingImport_ = false;
}
