package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMPropertyTypes;

/**
 * 
 * Named reference array reported with the deployment reference array type.
 */
public class CMDbStoreDeploymentReferenceArray extends CMNamedReferenceArray {

	/**
	 * Only the reported type differs from CMNamedReferenceArray; storage and rendering are
	 * inherited.
	 */
	public CMPropertyTypes.Type getType() {
		return CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY;
	}
	
	
}
