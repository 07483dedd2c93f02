package com.norbevia.cm.cmtools.core.dnd;

/**
 * Points at one CM object by search path, with its class; what copy, paste and delete pass around.
 */
public class CMObjectReference {

	private String searchPath;
	private String objectClass;

	/**
	 * Both values must be non-null: CMObjectReferenceTransfer writes each with writeUTF, which
	 * throws on a null.
	 */
	public CMObjectReference(String searchPath, String objectClass) {
		this.searchPath = searchPath;
		this.objectClass = objectClass;
	}

	public String getSearchPath() {
		return searchPath;
	}

	public String getObjectClass() {
		return objectClass;
	}
}
