package com.norbevia.cm.properties;

/**
 * An object class name with count and size values JUST A . . .DATA STRUCTURE!
 * 
 */
public class CMCountSizeInfo extends CMCountInfo {
	/**
	 * Stays zero when the protected two-argument constructor is used, since that path never
	 * assigns it.
	 */
	protected long size_;

	/**
	 * Constructor  Note that this can be called for a count of zero.
	 * @param className name of class to count
	 * @param count number of objects found for this class
	 * @param size size of the objects found for this class
	 */
	public CMCountSizeInfo(String className, long count, long size) {
		super(className, count);
		size_ = size;
	}

	/**
	 * used by subclasses
	 * @param className
	 * @param count
	 */
	protected CMCountSizeInfo(String className, long count) {
		super(className, count);
	}

	/**
 	 * used to build XML content
 	 */
 	public CMPropertyTypes.Type getType() {
 		// Same type as the base class, so the XML type alone cannot tell a count from a
 		// count-and-size entry.
 		return CMPropertyTypes.BIBUS_SIZEINFO;
 	}

 	/**
 	 * returns the size of the instances of a given class within the search path specified
 	 * @return size value
 	 */
	public long getSize() {
		return size_;
	}

	/**
	 * returns equality check
	 * 
	 * @param o
	 * @return true if they are equal
	 */
	public boolean equals(Object o) {
		// Compares through getSize, so a subclass that overrides it is compared on its derived
		// size.
		if (o instanceof CMCountSizeInfo) {
			CMCountSizeInfo other = (CMCountSizeInfo) o;
			return (other.getSize() == getSize() && super.equals(other));
		}
		// A plain CMCountInfo argument falls back to the base check and can equal this object
		// whatever its size.
		return super.equals(o);
	}
}
