/*
 * Holds the list of namespace property records, created empty, and the namespace format URI, which
 * starts as VERSION1.
 */
package com.norbevia.cm.cam.admin;

import java.util.ArrayList;

public class AAANamespaceData {
	
	public ArrayList<AAAObjProps> namespaces = null;
	public AAANamespaceFormatURI currentNSFormatURI= AAANamespaceFormatURI.VERSION1;
	
	public AAANamespaceData()
	{
		namespaces = new ArrayList<AAAObjProps>();
	}
	
}
