/*
 * Comparable validator value with a string form and a lookup key.
 */
package com.norbevia.cm.request.validator;

public interface IValidator {
	
	public boolean equals(IValidator other);
	
	public String toString();

    public String getKey();

    public void setKey(String key);

}
