/*
 * Keeps the superclass's array behaviour and reports the navigation path array type instead.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMPropertyTypes;

public class CMDbStoreNavigationPathArray extends CMNamedReferenceArray {

	public CMDbStoreNavigationPathArray() {
	}

    public CMPropertyTypes.Type getType() { return CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY; }
 }
