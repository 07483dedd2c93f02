package com.norbevia.cm.properties;

/**
 * Just an object class name and count value JUST A . . .DATA STRUCTURE!
 * 
 */
public class CMCountInfo implements CMBasePropertyValue {
	/**
	 * The class name and count are fixed at construction; no setters exist, so instances only
	 * change through subclass access to count_.
	 */
	private String className_;
	protected long count_;

	/**
	 * Constructor  Note that this can be called for a count of zero.
	 * @param className name of class to count
	 * @param count number of objects found for this class
	 */
	public CMCountInfo(String className, long count) {
		className_ = className;
		count_ = count;
	}

 	/**
 	 * used to build XML content
 	 */
 	public CMPropertyTypes.Type getType() {
 		return CMPropertyTypes.BIBUS_SIZEINFO;
 	}

 	/**
 	 * returns the class name
 	 * @return class name
 	 */
	public String getClassName() {
		return className_;
	}

 	/**
 	 * returns the number of instances of a given class within the search path specified
 	 * @return count value
 	 */
	public long getCount() {
		return count_;
	}

	/**
	 * returns equality check
	 * 
	 * @param o
	 * @return true if they are equal
	 */
	public boolean equals(Object o) {
		// Matches any subclass instance too, so a CMCountSizeInfo compared from this side ignores
		// its size; equality here is not symmetric with the subclass override.
		if (o instanceof CMCountInfo) {
			CMCountInfo other = (CMCountInfo) o;
			// A null class name on either side makes this throw NullPointerException rather than
			// return false.
			return (other.getClassName().equals(getClassName()) &&
					other.getCount() == getCount() &&
					other.getType().equals(getType()));
		}
		return false;
	}
}
