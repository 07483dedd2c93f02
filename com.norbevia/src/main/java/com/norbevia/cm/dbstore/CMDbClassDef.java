/*
 * Declares access to a class definition's attributes, a named super class, its property and
 * class-reference definitions, and a property-name check.
 */
package com.norbevia.cm.dbstore;

import java.util.Iterator;

public interface CMDbClassDef
{
    String getAttribute(String name);

    CMDbClassDef getSuperClass(String name);

    Iterator<CMDbPropertyDef> getPropertyIterator();

    Iterator<CMDbPropertyDef> getClassReferencesIterator();

    boolean hasProperty(String name);
}
