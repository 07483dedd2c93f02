package com.norbevia.cm.request.validator;

import com.norbevia.cmutils.hash.HashUtil;

import java.util.Collections;
import java.util.List;

/**
 * This is the StringBasedValidator. 
 * 
 * Used when no validator lookup cache is available; the hashed validator value is its own key.
 *
 */
public class StringBasedValidator extends AbstractValidator  {
	
	private static final char VAL_SEPERATOR = ':';

	private String validatorValue;

	/**
	 * Static, so it is shared by all instances and differs between processes, which makes tokens
	 * unusable across restarts.
	 */
	private static Double salt = null;
	
	/**
	 * Validator constructor.
	 * Paths, passportID and preferences together with the modified time make up the hashed validator value.
	 * 
	 * @param paths
	 * @param modifiedTime
	 * @param preferences
	 * @param passportID
	 */
	public StringBasedValidator(List<String> paths, long modifiedTime,  String preferences, String passportID) {
		
		// Layout is Z:pathCode:modifiedTime:preferences:passportID followed by the salt, then
		// hashed.
		StringBuffer buf = new StringBuffer("Z");
		buf.append(VAL_SEPERATOR);
		buf.append(getPathCode(paths));
		buf.append(VAL_SEPERATOR);
		buf.append(modifiedTime);
		buf.append(VAL_SEPERATOR);
		buf.append(preferences);
		buf.append(VAL_SEPERATOR);
		buf.append(passportID);
		buf.append(this.getSalt());
		this.validatorValue = hashValue(buf.toString()); // Make a token out of all this
		
	}

	
	private String hashValue(String validator)
	{
		HashUtil hasher = new HashUtil();
        return hasher.hash(validator);
	}
	
	
	private double getSalt()
	{
		if(this.salt == null)
			this.salt = Math.random(); // one salt per process
		return this.salt;
	}
	
	
	private int getPathCode(List<String> paths)
	{
		if(paths == null)
			return -1;
		// Sorts the caller's list in place.
		Collections.sort(paths); // sorted so the same set of paths gives the same code
		return paths.hashCode();
	}
	
	
	/**
	 * Validator constructor.
	 * @param validator
	 */
	public StringBasedValidator(String validator) {
		this.validatorValue = validator;
	}
	
	public boolean equals(IValidator other) {
        if (other instanceof StringBasedValidator) {
        	StringBasedValidator comp = (StringBasedValidator)other;
            // Throws NullPointerException if this validator was built from a null string.
            return this.validatorValue.equals(comp.validatorValue);
        }
        return false;
    }
	
	/**
     * {@inheritDoc}
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof StringBasedValidator)
        {
            // The cast picks the IValidator overload.
            return this.equals((StringBasedValidator)obj);
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString() {
    	return this.validatorValue;
    }


	/**
	 * {@inheritDoc}
	 * 
	 * <p>For the {@link StringBasedValidator} the validator is the cache key as well.
	 * </p>
	 */
	@Override
	public String getKey() {
		return this.toString();
	}


	void setSalt_test(Double value) {
		StringBasedValidator.salt = value;
	}
}
