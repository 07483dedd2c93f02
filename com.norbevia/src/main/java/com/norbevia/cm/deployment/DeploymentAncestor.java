/*
 * Carries one ancestor's object class, search path and localized name, and writes or reads them as
 * child elements of an ancestor entry; AncestorCache fills and consumes these records.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.MultilingualProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMSOAPWriter;

/*****************************************************************************
 * An ancestor instance is a simple container object to hold the values
 *                           needed for predecessor data
 *****************************************************************************/
public class DeploymentAncestor
{
    public CMDbStoreLocalizedStringArray name;
    public String searchPath;
    public String objClass;

    public void writeTo(CMSOAPWriter wrt)
    {
        // objectClass is written with rawText and searchPath with text. loadFrom reads the
        // children by name, so it does not depend on their order.
        wrt.element("objectClass")
                .rawText(objClass)
                .end()
        .element("searchPath")
                .text(searchPath)
                .end();
        wrt.element("name");
        // name must be set. Records from AncestorCache.convert always have one, but a
        // default-constructed record does not.
        name.writeTo(wrt, CMProperty.NAME);
        wrt.end();
    }

    public void loadFrom(XMLElement el) throws CMException
    {
        objClass = el.getChildValueWithName("objectClass");
        searchPath = el.getChildValueWithName("searchPath");

        // Load up the names
        XMLElement elName = el.getChildWithName("name");
        // Reads the localized name from the name element that writeTo produced with
        // CMProperty.NAME.
        name = MultilingualProperty.readTokenWithLocaleMapping(elName);

    }
}
