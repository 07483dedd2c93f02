/*
 * Turns a stored XML string into a list of strings, parsing only on the first request. Each
 * subclass chooses the delegate that decides which elements yield values. The static helpers turn
 * a recipient into a hex hash string or a Base64 name.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.ibm.cognos.ccl4j.stax.stream.XMLStreamFactory;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.builder.HashCodeBuilder;

public abstract class BurstHelper
{
	private List<String> values;
	private String xml;

	public BurstHelper(String xmlValue)
	{
		xml = xmlValue;
	}

	public List<String> getValues() throws RepositoryException
	{
		// Caches the parsed list. A null or empty xml gives an immutable empty list, and that list
		// is cached too.
		if (values == null)
		{
			values = parse();
		}

		return values;
	}

	private List<String> parse() throws RepositoryException
	{
		List<String> values = Collections.emptyList();

		if (xml != null && xml.length() > 0)
		{
			try
			{
				XMLStreamReader reader = XMLStreamFactory.createXMLStreamReader(xml);
				ArrayDelegate delegate = getDelegate(reader);

				// Reading to the end of the document drives the delegate's overridden next, which
				// is what fills its value list.
				while (delegate.hasNext())
				{
					delegate.next();
				}

				values = delegate.getValues();
			} catch (XMLStreamException e)
			{
				throw new RepositoryException(e.getMessage());
			}
		}

		return values;
	}

	public static String getDirectoryFan(String recipient)
	{
		// Hashes the recipient with seeds 17 and 37 and renders the result as unsigned hex, so
		// equal recipients map to the same string. For example, a hash of -1 gives "ffffffff".
		return Integer.toHexString(new HashCodeBuilder(17, 37).append(recipient).toHashCode());
	}

	public static String getDirectoryName(byte[] recipientBytes) throws RepositoryException
	{
		try
		{
			// Base64 output contains only ASCII characters, so reading the encoded bytes back as
			// UTF-8 leaves them unchanged.
			return new String(Base64.getEncoder().encode(recipientBytes), "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			throw new RepositoryException(e.getMessage());
		}
	}

	protected abstract ArrayDelegate getDelegate(XMLStreamReader reader);
}
