package com.norbevia.cm.request.validator;

import java.util.Collections;
import java.util.List;

/**
 * This is the "default" validator. 
 * 
 * If the requested paths are the same and the state of the requested paths has not changed the validator value will be identical for those requests.
 * 
 *
 */
public class Validator extends AbstractValidator  {
	
	private int pathsCompareCode;
	private long modifiedTime;

	private String preferences;
	private String passportID;

	/**
	 * Validator constructor.
	 * @param paths
	 * @param modifiedTime
	 * @param preferences
	 * @param passportID
	 */
	public Validator(List<String> paths, long modifiedTime,  String preferences, String passportID) {
		this.setPaths(paths);
		this.modifiedTime = modifiedTime;
		this.preferences = preferences;
		this.passportID = passportID;
	}
	
	/**
	 * paths hash.
	 * 
	 * @param paths
	 */
	private void setPaths(List<String> paths) {
		if(paths == null){
			this.pathsCompareCode = -1;
			return;
		}
		// Sorts the caller's list in place; ["b","a"] and ["a","b"] give the same code.
		Collections.sort(paths); // sorted so the same set of paths gives the same code
		this.pathsCompareCode = paths.hashCode();
	}
	
	/**
	 * path encoded via hashcode.
	 * @return an encoded integer value of the paths.
	 */
	int getPaths_test() { return pathsCompareCode; }
	/**
	 * last modified time.
	 * @return the last modified time
	 */
	long getModifiedTime_test() { return modifiedTime; }
	/**
	 * preferences profile string.
	 * @return a string representing the user's preference profile.
	 */
	String getPreferences_test() { return preferences; }
	/**
	 * passport id.
	 * 
	 * @return the passport ID.
	 */
	String getPassportID_test() { return passportID; }
	
	public boolean equals(IValidator other) {
        if (other instanceof Validator) {
            Validator compareVal = (Validator)other;
            // Path sets are compared only through their hash codes, so different path sets with
            // equal hashes match.
            return this.pathsCompareCode == compareVal.pathsCompareCode 
            	   && this.modifiedTime == compareVal.modifiedTime
            	   && this.comparePreferences(compareVal)
            	   && this.comparePassportID(compareVal);
        }
        return false;
    }
	
	private boolean comparePassportID(Validator other) {
		return compareValues(this.passportID, other.passportID);
	}

	private boolean comparePreferences(Validator other){
		return compareValues(this.preferences, other.preferences);
	}	
	
	private boolean compareValues(String first, String second) {
		// Two nulls are equal, and null against a value is not.
		if (first == null && second==null) {
			return true;
		}
		if (first!=null){
			return first.equals(second);
    	}
    	return false;
	}

	/**
     * {@inheritDoc}
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof Validator)
        {
            return this.equals((Validator)obj);
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString() {
    	// Also used as the valToGuid key, so two validators with the same string share one GUID.
    	StringBuffer valbuf = new StringBuffer();
    	valbuf.append("Z:");
    	valbuf.append(this.preferences);
    	valbuf.append(':');
    	valbuf.append(this.passportID);
    	valbuf.append(':');
    	valbuf.append(this.pathsCompareCode);
    	valbuf.append(':');
    	valbuf.append(this.modifiedTime);
    	return valbuf.toString();
    }
}
