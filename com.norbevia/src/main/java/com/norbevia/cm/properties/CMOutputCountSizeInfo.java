package com.norbevia.cm.properties;

/**
 * An object class name with count, data size and metadata size values JUST A . . .DATA STRUCTURE!
 * 
 */
public class CMOutputCountSizeInfo extends CMCountSizeInfo {

	/**
	 * The inherited size_ stays zero because the two-argument superclass constructor is used.
	 */
	private long dataSize;
	private long metadataSize;

	/**
	 * Constructor  Note that this can be called for a count of zero.
	 * @param className name of class to count
	 * @param count number of objects found for this class
	 * @param dataSize data size of the objects found for this class
	 * @param metadataSize metadata size of the objects found for this class
	 */
	public CMOutputCountSizeInfo(String className, long count, long dataSize, long metadataSize) {
		super(className, count);
		this.dataSize = dataSize;
		this.metadataSize = metadataSize;
	}

 	/**
 	 * returns the total of the data size and the metadata size
 	 * @return size value
 	 */
	public long getSize() {
		// Derived, so equality through CMCountSizeInfo compares this sum; for example 100 data
		// plus 20 metadata equals a plain size of 120.
		return dataSize + metadataSize;
	}

 	/**
 	 * returns the data size of a given class within the search path specified
 	 * @return data size
 	 */
	public long getDataSize() {
		return dataSize;
	}

 	/**
 	 * returns the metadata size of a given class within the search path specified
 	 * @return metadata size
 	 */
	public long getMetadataSize() {
		return metadataSize;
	}
}
