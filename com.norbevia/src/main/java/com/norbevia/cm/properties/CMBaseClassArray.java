package com.norbevia.cm.properties;

/**
 * This class is used to harbor the heterogenous target object references. In new
 * CM design we support a mix, such as:
 * 
 * <property name="targets" type="baseclassArray">
 * <s0:classAlias>person</s0:classAlias> <s0:namespaceID>CAMID(":plato")</s0:
 * namespaceID> <s0:userid>fred</s0:userid> <s0:classAlias>introFolder</s0:
 * classAlias> <s0:searchPath>CAMID(":fred") </s0:searchPath>
 * <s0:classAlias>group</s0:classAlias> <s0:searchPath>"CAMID(":career/
 * Jedi")</s0:searchPath> <property>
 * 
 * */

public interface CMBaseClassArray extends CMArrayPropertyValue
{
    /**
     * Returns an object reference from this array.
     * 
     * @param i
     *            The index to return
     * @return The CMObjectReference at the requested index.
     */
    public CMObjectReference getReference( int i );

    /**
     * sets the target reference in this array.
     * 
     * @param index
     * @param ref
     */
    public void set( int index, CMObjectReference ref );

}
