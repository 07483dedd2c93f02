/*
 * Holds a localized name array and a target array given at construction and hands them back
 * unchanged through the getters. For XML output, both are wrapped in a new CMNamedReference and
 * passed to the shared named-reference renderer, so a navigation path is rendered the same way as
 * a named reference.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMNavigationPath;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;

/**
 * Database store implementation of CMNavigationPath.
 *
 *
 */
public class CMDbStoreNavigationPath implements CMNavigationPath
{
    /**
     * Assigned only in the constructor and returned as is by getName().
     */
    private CMDbStoreLocalizedStringArray name_;
    private CMDbStoreBaseClassArray target_;

    /**
     * Construct a database store NavigationPath object.
     * @param name Localized path/name string array
     * @param target Target object store ids
     */
    public CMDbStoreNavigationPath(
                        CMDbStoreLocalizedStringArray name,
                        CMDbStoreBaseClassArray target)
    {
        name_ = name;
        target_ = target;
    }

    /** @see CMNavigationPath#getName() */
    public CMLocalizedStringArray getName ()
    {
        return name_;
    }

    /** @see CMNavigationPath#getTarget() */
    public CMBaseClassArray getTarget ()
    {
        return target_;
    }

    @Override
    public String getXMLContent(CMProperty prop)
    {
        // Same as the two-argument overload with nTabs fixed at 0.
        return CMPropertyTypeRender.renderNamedReferenceAsXML(new CMNamedReference(name_, target_), prop, 0);
    }

    public String getXMLContent(CMProperty prop, int nTabs)
    {
        // nTabs is passed through to the renderer unchanged.
        return CMPropertyTypeRender.renderNamedReferenceAsXML(new CMNamedReference(name_, target_), prop, nTabs);
    }

    @Override
    public CMPropertyTypes.Type getType ()
    {
        // Identifies this value as a navigation path even though it renders as a named reference.
        return CMPropertyTypes.BIBUS_NAVIGATIONPATH;
    }
}
