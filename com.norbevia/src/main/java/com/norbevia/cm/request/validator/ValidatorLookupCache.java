package com.norbevia.cm.request.validator;

import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.util.CMUUID;
import com.norbevia.cm.util.LRUMap;
import com.norbevia.cmutils.hash.HashProviders;
import com.norbevia.cmutils.hash.HashUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Caching Validators and String mappings.
 * 
 *
 */
public class ValidatorLookupCache {	
	/**
	 * Both maps are null when the size is 0 or less, and every method branches on guidToVal.
	 */
	private Map<String, IValidator> guidToVal = null; // Map of random GUID to validators
	private Map<String, String> valToGuid = null; // Map of validator strings to GUID
	
	public static final Counter hits = new AccumulatingCounter().makeThreadLocal();
  	public static final Counter miss = new AccumulatingCounter().makeThreadLocal();
  

    /**
     * Creates the lookup maps; a size of 0 or less disables them.
     * @param size
     */
    public ValidatorLookupCache(int size) {
    	// Each map is capped at this size independently, so one may evict an entry the other still
    	// holds.
    	if(size > 0){
    		this.guidToVal = Collections.synchronizedMap(new LRUMap<String, IValidator>(size,LRUMap.LRU_Ordering.ACCESS));
    		this.valToGuid = Collections.synchronizedMap(new LRUMap<String, String>(size,LRUMap.LRU_Ordering.ACCESS));
    	}
    }

    /**
     * Cache
     * @param validator
     */
    public String cacheNewValidator(IValidator validator){
    	if(guidToVal != null)
    		return this.getGuid(validator);
    	return validator.toString(); // Not using cache, the validator string is the key
    }
    
	private String getGuid(IValidator validator)
	{// reuse the GUID for a known validator or generate a new one
		
		String existingGuid = this.valToGuid.get( validator.toString() );
		if(existingGuid != null && this.guidToVal.get(existingGuid) != null)
			return existingGuid;
		return this.createNewGuid(validator);
	}

	
	private String createNewGuid(IValidator v)
	{// Create the cache key for a new requested validator
		String safeValidator = new CMUUID().toString();
		this.guidToVal.put(safeValidator, v);
		// The key is set before the reverse mapping is stored.
		v.setKey(safeValidator);
		this.valToGuid.put(v.toString(), safeValidator);
		return safeValidator;
	}
    
    /**
     * Retrieve
     * @param key
     * @return
     */
    public IValidator get(String key) {
    	if (key == null) {
			return null;
		}
    	if(this.guidToVal == null)
    		return new StringBasedValidator(key); // Nothing cached...
        IValidator validator = this.guidToVal.get((Object)key);
        this.updateCounters(key,validator);
        return validator;
    }
    
    /**
     * debugging counters
     * update counter values to the cache.
     * @param key
     * @param validator
     */
    private void updateCounters(String key, IValidator validator) {
    	if (validator != null) {
    		this.hits.increment(0);
    	} else if (!key.equals("?")) {
    		this.miss.increment(0);
    	}
    }
    
    
    public IValidator buildValidator(Long modifiedTime,  List<String> paths){// Build a validator from the passport, the preferences and the modified time
    	IValidator validator;
    	if(modifiedTime == null) // No modified time, no validator
    		return null;
    	CMExecutionContext exContext = CMExecutionContext.get();
		String preferencesProfile = getPreferencesProfile(exContext);
		// With a cache the readable Validator string stays inside the server and only the GUID is
		// sent out.
		if(this.guidToVal != null)
			validator = new Validator(paths, modifiedTime, preferencesProfile, exContext.getAccManPassportID());
		else // not using cache, the validator value itself is the key
			validator = new StringBasedValidator(paths, modifiedTime, preferencesProfile, exContext.getAccManPassportID());
    	return validator;
    }
    
    protected String getPreferencesProfile(CMExecutionContext exContext)
    {
    	StringBuilder preferencesProfile = new StringBuilder();
		List<CMPreference> prefs = CMPreference.getAllPreferences();
		for (CMPreference pref : prefs) {
			preferencesProfile.append(exContext.getPreference(pref));
		}
		// Preference values are joined in the order getAllPreferences returns them and then MD5
		// hashed.
		return new HashUtil(HashProviders.MD5).hash(preferencesProfile.toString());
    }
    
}
