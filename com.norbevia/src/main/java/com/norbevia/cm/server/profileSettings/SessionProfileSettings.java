/*
 * Holds one session's four profile levels and produces their merged view. The entries array is
 * ordered account, role, tenant, system. writeTo and calculateHash walk it in that order and keep
 * the first value for each setting id, so more specific levels win. On construction and in
 * updateAccountSettings, system and tenant parameters are resolved together with role and account
 * values and written into the account entry; account settings that may not be overridden are then
 * removed. The hash is cached and reset whenever the account entry is replaced.
 */
package com.norbevia.cm.server.profileSettings;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.server.parameterValues.GlobalParametersResolver;
import com.norbevia.cm.server.parameterValues.ParameterValues;
import com.norbevia.cm.util.JsonWriter;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

public class SessionProfileSettings {
    
    /**
     * Suffix of the companion description that grants override rights. For a setting named "s",
     * the companion is "s_userCanOverride".
     */
    private static final String USER_CAN_OVERRIDE = "_userCanOverride";
    /**
     * These indexes match the array order built in the constructor.
     */
    private static final int IDX_ACCOUNT = 0;
    private static final int IDX_ROLE = 1;
    private static final int IDX_TENANT = 2;
    private static final int IDX_SYSTEM = 3;
    
    private CMObjectReference profileRole;
    private ProfileCacheEntry[] entries;
    /**
     * Zero means the hash is not yet computed. The field is volatile for the double-checked read
     * in hashCode.
     */
    private volatile int hashValue;
    
    public SessionProfileSettings(CMObjectReference profileRole, ProfileCacheEntry system, ProfileCacheEntry tenant, 
            ProfileCacheEntry role, ProfileCacheEntry account)
    {
        this.profileRole = profileRole;
        // Account comes first so that its values take precedence in writeTo and calculateHash.
        this.entries = new ProfileCacheEntry[] {account, role, tenant, system };
        // Must run before validation: it writes parameters and parameter_values into the account
        // entry, and validation always accepts those two.
        updateGlobalParameters(system, tenant, role, account);
        validateAccountSettings(entries[0]);
    }
    
    /**
     * Returns an empty JSONObject when either argument is null or the value is missing or cannot
     * be parsed, so callers only need isEmpty.
     */
    private JSONObject getEntryValue(ProfileCacheEntry profileCacheEntry, ProfileDescriptionEntry description)
    {
    	if (profileCacheEntry != null && description != null)
    	{
    		String value = (String)profileCacheEntry.getValue(description.getId());
    		if (value != null) {    	 
        		try {    	
        			return JSONObject.parse(value);
        		}
        		catch(IOException ioException) {
        			CMIndications.logException(ioException);
        		}
    		}
    	}
    	return new JSONObject();
    }
    
    /**
     * The tenant dictionary is resolved over the system one. An empty or null result sets the
     * account's parameter_values to "{}". Otherwise, if both role values and system/tenant values
     * are empty, any existing account value is reset to "{}". If not, all four sources are
     * resolved together. In the non-empty case, the merged dictionary is also stored in the
     * account's parameters.
     */
    public void updateGlobalParameters(ProfileCacheEntry systemEntry, ProfileCacheEntry tenantEntry,
    					 				ProfileCacheEntry roleEntry, ProfileCacheEntry accountEntry)
    {

    	ProfileDescriptions descriptions = ProfileDescriptions.getInstance();
    	
    	// systemEntry is dereferenced without a check, so it must be non-null.
    	JSONObject parametersDictionary = systemEntry.getParametersDictionary();
    	if(tenantEntry != null)
    	{
    		parametersDictionary = GlobalParametersResolver.resolveParameters(parametersDictionary,
							 		 tenantEntry.getParametersDictionary());
    	}
    	
    	/* Read needed profiles descriptions */
    	ProfileDescriptionEntry parameterValuesDescription = descriptions.get("parameter_values"); //$NON-NLS-1$
    	
    	
    	/* Resolve parameter_values */
    	if(parametersDictionary == null || parametersDictionary.isEmpty())
    	{
    		// When parameters dictionary is empty set parameter values to empty dictionary 
    		accountEntry.setValue(parameterValuesDescription.getId(), "{}");  //$NON-NLS-1$
    	}
    	else
    	{	    	 
	    	ProfileDescriptionEntry parametersDescription = descriptions.get("parameters"); //$NON-NLS-1$
	    	 
	    	List<JSONObject> systemOrTenantParametersValues = GlobalParametersResolver.getSystemOrTenantParameterValues(parametersDictionary);
	    	JSONObject roleParameterValues = getEntryValue(roleEntry, parameterValuesDescription);
	    	if(roleParameterValues.isEmpty() && systemOrTenantParametersValues.isEmpty())
	    	{
	    		// The value is cleared only when the account already has one; an absent value
	    		// stays absent.
	    		if(accountEntry.getValue(parameterValuesDescription.getId()) != null)
	    		{   	    		
	    			accountEntry.setValue(parameterValuesDescription.getId(), "{}"); //$NON-NLS-1$
	        	}
	    	}
	    	else
	    	{    		 
	    		JSONObject resolvedParameterValues = GlobalParametersResolver.resolveParameterValues(
			    			 	parametersDictionary,  
			    		   		systemOrTenantParametersValues,
			    		   		roleParameterValues,
			    		   		getEntryValue(accountEntry, parameterValuesDescription));
			       		  
	    		// Stored as JSON text because getEntryValue and writeTo read JSON-typed values as
	    		// strings.
	    		accountEntry.setValue(parameterValuesDescription.getId(), resolvedParameterValues.toString());	    					
	    	}   	
	    	// Account parameters creates and replaced upper level parameters for added property  
	    	accountEntry.setValue(parametersDescription.getId(), parametersDictionary.toString());    	 
    	}
    }
    
    /**
     * A null propValue replaces the account level with NULL_ENTRY. The system level is re-read
     * from the cache under tenant 0, while tenant and role come from this session. Any exception,
     * such as malformed JSON, is logged and leaves the previous account entry in place, because
     * entries is assigned only at the end.
     */
    public void updateAccountSettings(String propValue)
    {
        ProfileCacheEntry newEntry = ProfileCacheEntry.NULL_ENTRY;
        try
        {
        	if(propValue != null)
        	{        		 
        		JSONObject json = JSONObject.parse(propValue);
        		newEntry = new ProfileCacheEntry(null, -9999, json);
        	}
            synchronized(this) {
                ProfileCacheEntry systemEntry = ProfilesManager.getInstance().getProfilesCache().get(0);
                updateGlobalParameters(systemEntry, entries[IDX_TENANT], entries[IDX_ROLE], newEntry);
                validateAccountSettings(newEntry);
                entries[IDX_ACCOUNT] = newEntry;
                // Resetting the hash forces hashCode to recompute from the new account entry.
                hashValue = 0;
            }
        }
        catch(Exception e) {
            CMIndications.logException(e);
        }
    }
    
    /**
     * Removes only the role entry, both from the shared cache and from this session; the other
     * levels are untouched.
     */
    public void delete()
    {
        ProfileCacheEntry entry = entries[IDX_ROLE];
        if (entry != null) {
            ProfileCache cache = ProfilesManager.getInstance().getProfilesCache();
            cache.remove(entry);
            entries[IDX_ROLE] = null;
        }
    }
    
    public CMObjectReference getProfileRole()
    {
    	return profileRole;
    }
    
    /**
     * Invalid ids are collected during the loop and removed afterwards in a single removeEntries
     * call.
     */
    private void validateAccountSettings(ProfileCacheEntry entry)
    {
        if (entry == null || entry.isEmpty())
            return;
	    
        HashSet<Integer> invalid = null;
	    ProfileDescriptions descriptions = ProfileDescriptions.getInstance();
	    for (ProfileCacheEntry.Setting setting : entry.settings()) {
            if (!isAccountSettingValid(descriptions, setting)) {
                if (invalid == null)
                    invalid = new HashSet<Integer>();
                invalid.add(Integer.valueOf(setting.getId()));
            }
	    }
	    
	    if (invalid != null)
	        entry.removeEntries(invalid);
    }
    
    private boolean isAccountSettingValid(ProfileDescriptions descriptions, ProfileCacheEntry.Setting setting) {        
	    /* If this is the parameters or parameter_values property in account profile accept it*/
	    ProfileDescriptionEntry parameterValuesDescription = descriptions.get("parameter_values"); //$NON-NLS-1$
	    ProfileDescriptionEntry parametersDescription = descriptions.get("parameters"); //$NON-NLS-1$
	    // parameters and parameter_values are always kept, since updateGlobalParameters writes
	    // them into the account.
	    if (setting.getId() == parameterValuesDescription.getId() ||
	            setting.getId() == parametersDescription.getId()) {
	    	return true; 
	    }
    
	    /* Discard global changed properties */
	    ProfileDescriptionEntry pde = descriptions.get(setting.getId());
	    ProfileDescriptionEntry pdeOv = descriptions.get(pde.getName() + USER_CAN_OVERRIDE);
	    // A setting with no companion override description is never valid at account level.
	    if (pdeOv == null)
	        return false;
	    
	    // Starts at 1 to skip the account level. The first non-empty level that holds the override
	    // flag decides. For example, if role lacks it and tenant has false, the setting is
	    // rejected even if system has true.
	    for (int i = 1; i <= IDX_SYSTEM; ++i) {
	    	ProfileCacheEntry entry = entries[i];
            if (entry != null && !entry.isEmpty()) {
                for (ProfileCacheEntry.Setting s : entry.settings()) {
                    if (s.getId() == pdeOv.getId())
                        return Boolean.TRUE.equals(s.getValue());
                }
            }
	    }
	    return false;
    }
    
    /**
     * Writes one JSON object in which each setting id appears once, taken from the first level
     * that has it. For example, account x=1 and system x=2 give "x":1. JSON-typed values are
     * written raw because they are stored as JSON text; other values go through JsonWriter. The
     * writer is flushed but not closed.
     */
    public void writeTo(Writer wrt) throws IOException
    {
        JsonWriter jw = new JsonWriter(wrt);
        ProfileDescriptions descriptions = ProfileDescriptions.getInstance();
        // Indexed by setting id to record which ids have already been written.
        BitSet serialized = new BitSet(descriptions.size());
        
        wrt.write("{\n"); //$NON-NLS-1$
        String separator = ""; //$NON-NLS-1$
        for (ProfileCacheEntry entry: entries) {
            if (entry != null && !entry.isEmpty()) {
                for(ProfileCacheEntry.Setting setting  : entry.settings()) {
                    int id = setting.getId();
                    if (serialized.get(id))
                        continue;
                    serialized.set(id);
                    wrt.write(separator);
                    separator = ",\n"; //$NON-NLS-1$
                    jw.write(descriptions.get(id).getName());
                    wrt.write(':');
                    if (descriptions.get(id).getType() == ProfileDescriptionEntry.EntryType.JSON) {
                        wrt.write((String)setting.getValue());
                    } else {
                        jw.write(setting.getValue());
                    }
                }
            }
        }
        wrt.write("\n}"); //$NON-NLS-1$
        wrt.flush();
    }
    
    /**
     * Converts the account's resolved parameter_values into an XML blob with root "value". It
     * falls back to an empty blob when there is no account entry, no value, or the value cannot be
     * parsed.
     */
    public String getEffectiveGlobalParameters()
    {
    	try 
    	{
    		ProfileDescriptions descriptions = ProfileDescriptions.getInstance();
    		ProfileDescriptionEntry description = descriptions.get("parameter_values"); //$NON-NLS-1$
    		
    		if (entries[IDX_ACCOUNT] != null)
    		{
    			String resolvedParameterValuesStr = (String)entries[IDX_ACCOUNT].getValue(description.getId());
    	    	if(resolvedParameterValuesStr != null)
    	    	{
    	    		return ParameterValues.JSONToXMLBlob("value", JSONObject.parse(resolvedParameterValuesStr));    	 //$NON-NLS-1$
    	    	}
    		}
    	}
    	catch(IOException ioException) {
			CMIndications.logException(ioException);
		}
    	// With no resolved values, an empty blob is returned using the "value" root.
    	return ParameterValues.JSONToXMLBlob("value", new JSONObject());   	 //$NON-NLS-1$
    }
    
    //***********************************
    //**  java.lang.Object overrides

    @Override
    public String toString() {
        // Writing to a StringWriter is not expected to fail; on an IOException, whatever was
        // written so far is returned.
        StringWriter wrt = new StringWriter();
        try {
            writeTo(wrt);
        }
        catch(IOException e) {
        }
        return wrt.toString();
    }

    /**
     * Double-checked lazy caching. A computed hash of 0 cannot be told apart from "not computed"
     * and is recalculated on every call.
     */
    @Override
    public int hashCode() {
        int result = hashValue;
        if (result == 0) {
            synchronized(this) {
                result = hashValue;
                if (result == 0)
                    result = hashValue = calculateHash();
            }
        }
        return result;
    }
    
    private int calculateHash()
    {
        int result = 0;
        ProfileDescriptions descriptions = ProfileDescriptions.getInstance();
        BitSet serialized = new BitSet(descriptions.size());
        
        for (ProfileCacheEntry entry : entries) {
            if (entry != null && !entry.isEmpty()) {
                for(ProfileCacheEntry.Setting setting  : entry.settings()) {
                    int id = setting.getId();
                    if (serialized.get(id))
                        continue;
                    serialized.set(id);
                    // Summing name hash XOR value hash makes the result independent of setting
                    // order within the first-wins set that writeTo also uses.
                    result += descriptions.get(id).getName().hashCode() ^ setting.getValue().hashCode();
                }
            }
        }
        return result;
    }
}
