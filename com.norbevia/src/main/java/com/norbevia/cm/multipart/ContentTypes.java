package com.norbevia.cm.multipart;

import com.norbevia.cm.server.CMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Class that handles converting media types and sub-types out of the Content-Type
 * header and determining both the proper type to use when storing the attachment 
 * and rather or not the attachment content should be compressed.
 */
public class ContentTypes
{
	/** Contains parsed Content-Type */
	public static class Type
	{
		private Type(String type, boolean compressable)
		{ typeName_ = type; compressable_ = compressable; }
		
		/** Returns the media type string to be used for the attachment */
		public String getName()
		{ return typeName_; }
		
		/** Indicates rather or not the content should be compressed */
		public boolean compressable()
		{ return compressable_; }

		/**
		 * Equality ignores case and the compressable flag; hashCode is not overridden to match.
		 */
		@Override
		public boolean equals(Object rhs)
		{
			if (this == rhs)
				return true;
			if (rhs == null || getClass() != rhs.getClass())
				return false;
			
			Type typedRHS = (Type)rhs;				
			return typeName_.equalsIgnoreCase(typedRHS.typeName_);
		}
			
		String 		typeName_;
		boolean 	compressable_;
	}

	private static class Entry
	{
		ArrayList<String>	subTypes_;			

		boolean includesSubType(String subType)
		{
			// No subtypes means all subtypes are specified
			if (subTypes_ == null)
				return true;
			
			int			stCount = subTypes_.size();
						
			int stIdx;      
			for (stIdx=0; stIdx<stCount; ++stIdx)
			{
				if (subTypes_.get(stIdx).equals(subType))
					break;
			}
				
			return stIdx != stCount;
		} 
		
		void addSubType(String subType)
		{
			subTypes_.add(subType);
		}
	}

    private Map<String, Entry> entries_ = new HashMap<String,Entry>();
    private static ContentTypes singleton_ = new ContentTypes();

	private ContentTypes()
	{
	    // Types that are already compressed are marked so they are stored without compressing them
	    // again.
	    addUncompressableMask("image/*");
	    addUncompressableMask("application/zip");
	    addUncompressableMask("application/x-zip-compressed");
	    addUncompressableMask("application/pdf");
	    addUncompressableMask("application/vnd.ibm.bi.pq");
	}

	/**
	 * Parses the HTTP content type and returns the media type string to
	 * use for the attachment and whether or not the content should be compressed.
	 * @param contentType The HTTP content type
     * @exception com.norbevia.cm.server.CMException
     *	<p><strong>cmIOMissingOrInvalidContentType</strong></p><em>Missing or invalid attachment content type.</em>
     *	<p>The attachment <b>Content-Type</b> header was not specified or does not contain a media type.</p>
	 */
	public static Type getType(String contentType) throws CMException
	{
		return singleton_.internalGetType(contentType);
	}
	
	private Type internalGetType(String contentType) throws CMException
	{
		StringBuffer	mediaBuf = new StringBuffer();
		StringBuffer	subTypeBuf = new StringBuffer();
		
		parseType(contentType, mediaBuf, subTypeBuf);
		
		String media = mediaBuf.toString();
		String subType = subTypeBuf.toString();
		// Both a media type and a subtype are needed; "text" or "/xml" is rejected.
		if (media.length() > 0 &&
			subType.length() > 0)
        {
		    boolean compressable = true;
		    Entry entry = entries_.get(media);
		    if (entry != null)
                compressable = !entry.includesSubType(subType);
			return new Type(media + "/" + subType, compressable);
        }
        else
		{
		    throw new CMException("cmIOMissingOrInvalidContentType");
		}
	}

	private void addUncompressableMask(String contentTypeMask)
	{
		StringBuffer	mediaBuf = new StringBuffer();
		StringBuffer	subTypeBuf = new StringBuffer();
		
		parseType(contentTypeMask, mediaBuf, subTypeBuf);

		String media = mediaBuf.toString();
		String subType = subTypeBuf.toString();
		if (media.length() > 0)
		{
			Entry entry = entries_.get(media);
			if (entry == null)
			{
				entry = new Entry();
				// A "*" subtype leaves subTypes_ null, which matches every subtype.
				if (!subType.equals("*"))
				{
					entry.subTypes_ = new ArrayList<String>();
					entry.subTypes_.add(subType);
				}
				entries_.put(media, entry);
			}
			else if (!entry.includesSubType(subType))
			{
				if (!subType.equals("*"))
					entry.addSubType(subType);
				else
					entry.subTypes_ = null;
			}
		}	
	}
	
	private static void parseType(String instr, StringBuffer mediaType, StringBuffer subType)
	{
		instr = instr.trim();

		int sepPos = instr.indexOf("/");
		// sepPos greater than 0 rejects an empty media type such as "/xml", leaving both buffers
		// empty.
		if (sepPos > 0)
		{
			mediaType.append(instr.substring(0, sepPos).toLowerCase());

			// Parameters after ';' are removed; for example "Image/PNG; name=a" gives "image" and
			// "png".
			int endPos = instr.indexOf(";", sepPos + 1);
			if (endPos == -1)
				endPos = instr.length();

			subType.append(instr.substring(sepPos + 1, endPos).toLowerCase());
		}
	}
}
