/*
 * Merges global parameter settings from several levels into one effective map keyed by parameter
 * name. resolveParameterValues starts from the role's values and lets an account override replace
 * a role value while keeping the role's enabled flag. It then turns on every enabled system or
 * tenant parameter, adding it if the role did not set it. resolveParameters merges tenant and
 * system maps, and getSystemOrTenantParameterValues selects the dictionary entries marked as
 * usable at system or tenant level; a parameter counts as disabled only when its disabled key
 * holds true.
 */
package com.norbevia.cm.server.parameterValues;

import com.norbevia.cm.indications.CMIndications;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class GlobalParametersResolver
{
	/**
	 * The private constructor together with abstract means the class is only used through its
	 * static methods.
	 */
	private GlobalParametersResolver()
	{
	}

	/**
	 * The result holds the caller's own JSON objects, and accountParameterValues loses each
	 * override consumed in the first loop, so both inputs can be changed by this call.
	 */
	public static JSONObject resolveParameterValues(JSONObject parametersDictionary, List<JSONObject> systemOrTenantParameterValues, JSONObject roleParameterValues, JSONObject accountParameterValues)
	{
		JSONObject effectiveGlobalParameters = new JSONObject();

		// First look through the parameters that the role specifies
		// If there is a value specified for this role use it		
		// unless there is an account specific override
		Set<String> parameterNames = roleParameterValues.keySet();		
		for (String parameterName : parameterNames) 
		{
			if (parametersDictionary.containsKey(parameterName))
			{	
				JSONObject globalParameter = (JSONObject)parametersDictionary.get(parameterName);
				JSONObject roleParameterValue = (JSONObject)roleParameterValues.get(parameterName);
				// Only names that exist in the dictionary and whose dictionary entry is not
				// disabled are taken from the role.
				if (roleParameterValue != null && isGlobalParameterEnabled(globalParameter) )
				{
					JSONObject accountOverride = (JSONObject)accountParameterValues.remove(parameterName);
					if (accountOverride != null)
					{
						boolean enabled = true;
						if(roleParameterValue.containsKey("enabled"))
						{
							// Example: a role value {enabled: false} with an account override
							// gives the override object with enabled set to false; a role value
							// without an enabled key gives the override enabled true.
							enabled = (Boolean)roleParameterValue.get("enabled");
						}
						accountOverride.put("enabled", enabled);

						effectiveGlobalParameters.put(parameterName, accountOverride);
					}
					else
					{
						effectiveGlobalParameters.put(parameterName, roleParameterValue);
					}
				}
			}
		}

		// Now look at the system or tenant level parameters. These are the 
		// parameters that the particular system or tenant can disable. 
		// Enabled ones are turned on, and added if the role hierarchy has not set them.
		for (JSONObject systemOrTenantParameterValue : systemOrTenantParameterValues)
		{
			if (isGlobalParameterEnabled(systemOrTenantParameterValue))
			{
				String parameterName = (String)systemOrTenantParameterValue.get(ParameterValueStrings.NAME);
				JSONObject effectiveParameter = (JSONObject)effectiveGlobalParameters.get(parameterName);
				if (effectiveParameter == null)
				{
					JSONObject value = new JSONObject();
					value.put(ParameterValueStrings.NAME, parameterName);
					value.put("enabled", true);
					// Overrides removed in the first loop are not found here, but their names are
					// already in the result and take the else branch instead.
					JSONObject accountOverride = (JSONObject)accountParameterValues.get(parameterName);
					if ( accountOverride != null )
					{
						value.put(ParameterValueStrings.VALUES, accountOverride.get(ParameterValueStrings.VALUES));
					}
					else
					{
						JSONArray values = new JSONArray();
						value.put(ParameterValueStrings.VALUES, values);
					}
					effectiveGlobalParameters.put(parameterName, value);
				}
				else
				{
					// Turns on a parameter the role had disabled, changing the stored role or
					// override object in place.
					effectiveParameter.put("enabled", true);				
				}
			}
		}

		return effectiveGlobalParameters;
	}

	public static JSONObject resolveParameters(JSONObject systemParameters, JSONObject tenantParameters)
	{
		JSONObject resolvedParameters = new JSONObject();

		// Tenant entries go in first and addToResolvedParameters skips names already present, so a
		// tenant entry wins over a system entry of the same name; a disabled tenant entry is not
		// added, so the system entry with that name can still be used.
		addToResolvedParameters(resolvedParameters, tenantParameters);

		addToResolvedParameters(resolvedParameters, systemParameters);

		return resolvedParameters;
	}

	public static List<JSONObject> getSystemOrTenantParameterValues(JSONObject parametersDictionary)
	{
		ArrayList<JSONObject> systemAndTenantLevelParameters = new ArrayList<JSONObject>();

		Set<String> parameterNames = parametersDictionary.keySet();
		for (String parameterName : parameterNames)
		{
			JSONObject parameter = (JSONObject)parametersDictionary.get(parameterName);
			// A missing flag excludes the entry; a non-Boolean value throws a ClassCastException
			// out of this method.
			Boolean systemOrTenantParameter = (Boolean)parameter.get("accessibleAtSystemOrTenantLevel");
			if ( systemOrTenantParameter != null && systemOrTenantParameter )
			{
				systemAndTenantLevelParameters.add(parameter);
			}
		}

		return systemAndTenantLevelParameters;
	}

	private static void addToResolvedParameters(JSONObject resolvedParameters, JSONObject roleParameters)
	{
		if (roleParameters != null)
		{
			Set<String> parameterNames = roleParameters.keySet();
			for (String parameterName : parameterNames)
			{
				if (resolvedParameters.containsKey(parameterName))
				{
					continue;
				}

				JSONObject roleParameter = (JSONObject)roleParameters.get(parameterName);
				if (isGlobalParameterEnabled(roleParameter))
				{
					resolvedParameters.put(parameterName, roleParameter);
				}
			}
		}
	}

	/**
	 * Defaults to enabled; when disabled holds a non-Boolean or null, the cast or unboxing throws,
	 * the exception is logged, and the parameter is still treated as enabled.
	 */
	private static boolean isGlobalParameterEnabled(JSONObject parameter)
	{
		Boolean parameterEnabled = true;

		if (parameter.containsKey("disabled"))
		{
			try
			{
				parameterEnabled = !(Boolean)parameter.get("disabled");
			}
			catch (Exception e)
			{
				CMIndications.logException(e);
			}
		}

		return parameterEnabled;
	}
}
