/*
 * Gives, through four getters, the property mapping, object-class mapping, object classes and
 * factory that a store works with.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.store.CMFactory;
import com.norbevia.cm.store.ObjectClassMapping;
import com.norbevia.cm.store.PropertyMapping;

public interface CMStoreMetadata
{
	PropertyMapping getPropertyMap();
	
    ObjectClassMapping getClassMap();

    CMObjectClasses getObjectClasses();
	
	CMFactory getFactory();
	
}
