/*
 * Holds a set of identities built from search-path strings such as CAMID("abc"), keyed by the bare
 * object ID with the rebuilt search path as value. The constructor normalizes every input through
 * extractObjectId, and contains() normalizes its argument the same way, so wrapped and bare forms
 * of one ID match each other.
 */
package com.norbevia.cm.repositoryPluginFramework.identity;

import com.ibm.cognos.camaaa.internal.auth.soap.TenancyInfo;
import com.ibm.cognos.internal.camaaa.accesscontrol.Identity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalIdentity implements Identity
{
	/**
	 * The first branch matches a leading CAMID(' or CAMID(" and the second a trailing quote and
	 * parenthesis with an optional colon, so CAMID("ns:abc:") becomes ns:abc.
	 */
	private static final String CAMID_REPLACE_PATTERN = "(^CAMID[(]['\"])|([:]?['\"][)]$)";
	private static final String EMPTY_STRING = "";
	private static final String CAMID_START = "CAMID(";
	private static final String CAMID_END = ")";
	private static final String DOUBLE_QUOTE = "\"";
	private final Map<String, String> identities;

	public ExternalIdentity(List<String> identityValues)
    {
		this.identities = new HashMap<String,String>(); 
		this.populateIdentities(identityValues);
    }

	// Strips the leading CAMID(" and trailing ") (optionally preceded by ':') from a search path
	static String extractObjectId(String identity)
	{
		return identity.trim().replaceAll(CAMID_REPLACE_PATTERN, EMPTY_STRING);
	}
	
	public TenancyInfo getTenancy()
	{
		return null;
	}

	@Override
	public boolean contains(String identity)
	{
		// A bare ID passes through unchanged, so both "abc" and CAMID("abc") find the key abc.
		String id = extractObjectId(identity); 
		return this.identities.containsKey(id);
	}

	public String[] getIdentities()
	{
		// Values come out in HashMap order, not input order, each rebuilt with double quotes even
		// if the input used single quotes.
		return this.identities.values().toArray(new String[this.identities.size()]);
	}

	private void populateIdentities(List<String> idItems)
	{
		for(String idItem: idItems)
		{
			String idStr = extractObjectId(idItem.trim());
			String searchPath = new String(new StringBuilder()
			.append(CAMID_START)
			.append(DOUBLE_QUOTE)
			.append(idStr)
			.append(DOUBLE_QUOTE)
			.append(CAMID_END)
			.toString());
			// Inputs that reduce to the same ID overwrite each other, leaving one entry.
			this.identities.put(idStr, searchPath);
		}
	}
	
}
