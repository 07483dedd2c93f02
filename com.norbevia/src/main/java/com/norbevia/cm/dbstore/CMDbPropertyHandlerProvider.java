/*
 * Picks which property supplies the handler for an object's value. It uses the class's own
 * property with the same name when the select definition counts it as the same database property,
 * and the given property otherwise.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

class CMDbPropertyHandlerProvider {

	private CMDbStore store;
	
	CMDbPropertyHandlerProvider( CMDbStore store ) {
		this.store = store;
	}
	
	CMPropertyHandler getHandler( 
	            CMObjectClass objectClass, 
	            CMDbProperty dbProp, 
	            int objectID, 
	            CMDbStoreSelectDef selectDef, 
	            CMDbStoreAcquiredPropertiesHandler acquiredHandler )  throws CMException {
		   
        CMProperty bestProp = dbProp;
        CMDbProperty sameNameProp = (CMDbProperty)objectClass.getProperty( dbProp.getName() );
        // When the class property is used instead, an inheritable one is also recorded in the
        // acquired-properties handler as mapped to the given property.
        if ( (sameNameProp != null) && selectDef.isSameDbProperty( sameNameProp, dbProp )) {
            if ( sameNameProp.isInheritable() ) {
                acquiredHandler.addMapping( sameNameProp, dbProp );
            }
            bestProp = sameNameProp;
        }

        return bestProp.getPropertyHandler(objectID, store, acquiredHandler );
	}
}
