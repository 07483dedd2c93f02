/*
 * Maps each fixed property role of PropertyMapping, such as members, object class, search path and
 * default name, onto a CMProperty constant. Each of these getters returns its constant with no
 * lookup.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.store.PropertyMapping;

public class CMPropertyMapping implements PropertyMapping
    {
    @Override
    public CMProperty members() { return CMProperty.MEMBERS; }

    @Override
    public CMProperty objectClass() { return CMProperty.OBJECTCLASS; }

    @Override
    public CMProperty searchPath() { return CMProperty.SEARCHPATH; }

    @Override
    public CMProperty defaultName() { return CMProperty.DEFAULTNAME; }

    @Override
    public CMProperty securityMembers() { return CMProperty.SECURITYMEMBERS; }

    @Override
    public CMProperty distributionMembers() { return CMProperty.DISTRIBUTIONMEMBERS; }

    /**
     * Getting, setting and creating a property by name each throw UnsupportedOperationException,
     * so the set of properties cannot be read by name or changed through this mapping.
     */
    @Override
    public CMDbProperty getProperty(String propName) { throw new UnsupportedOperationException(); }

    @Override
    public void setProperty(String propName, CMDbProperty prop) { throw new UnsupportedOperationException(); }

    @Override
    public CMDbProperty newCMProperty(String propName) { throw new UnsupportedOperationException(); }
    }
