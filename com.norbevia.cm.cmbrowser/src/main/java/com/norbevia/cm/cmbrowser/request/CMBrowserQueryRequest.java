package com.norbevia.cm.cmbrowser.request;

import com.norbevia.cm.cmtools.core.constants.CMConstants;
import com.norbevia.cm.cmtools.core.request.QueryRequest;

import java.util.Arrays;

/**
 * Query for the children shown in the content tree, sorted by name; with includePolicies the
 * policies (and the schema information their parsing needs) are asked for too.
 */
public class CMBrowserQueryRequest extends QueryRequest
{
	public CMBrowserQueryRequest(String searchPath, String[] properties, boolean includePolicies)
	{
		super(searchPath, includePolicies ? withPolicies(properties) : properties, CMConstants.PROP_DEFAULTNAME);
		this.options_schemaInfo = includePolicies;
	}

	/**
	 * properties must not be null. For example, {a, b} becomes the new array {a, b,
	 * PROP_POLICIES}, and the caller's array is left unchanged.
	 */
	private static String[] withPolicies(String[] properties)
	{
		String[] result = Arrays.copyOf(properties, properties.length + 1);
		result[properties.length] = CMConstants.PROP_POLICIES;
		return result;
	}
}
