/*
 * Maps each fixed object class role of ObjectClassMapping onto a CMObjectClass constant: root,
 * account, contact, group, distribution list and alias root. No role method does any lookup.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.store.ObjectClassMapping;

public class CMObjectClassMapping implements ObjectClassMapping
    {
    /**
     * Throws UnsupportedOperationException for every class name, so only the fixed-role methods
     * below return a class.
     */
    @Override
    public CMObjectClass get(String className) { throw new UnsupportedOperationException(); }

    @Override
    public CMObjectClass root() { return CMObjectClass.ROOT; }

    @Override
    public CMObjectClass account() { return CMObjectClass.ACCOUNT; }

    @Override
    public CMObjectClass contact() { return CMObjectClass.CONTACT; }

    @Override
    public CMObjectClass group() { return CMObjectClass.GROUP; }

    @Override
    public CMObjectClass distributionList() { return CMObjectClass.DISTRIBUTIONLIST; }

    @Override
    public CMObjectClass aliasRoot() { return CMObjectClass.ALIASROOT;  }
    }
