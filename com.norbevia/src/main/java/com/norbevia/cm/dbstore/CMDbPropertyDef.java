/*
 * Read-only view of one node in a property definition: its attributes, name, parent and child
 * definitions.
 */
package com.norbevia.cm.dbstore;

import java.util.Iterator;

public interface CMDbPropertyDef {
	public String getAttribute( String attrName );
	public Iterator<CMDbPropertyDef> getSubpropertyIterator();
	public Iterator<CMDbPropertyDef> getSubpropertyIterator( String propName );
	public String getNodeName();	
	public CMDbPropertyDef getSubproperty( String propName );
	public CMDbPropertyDef getParent();
}
