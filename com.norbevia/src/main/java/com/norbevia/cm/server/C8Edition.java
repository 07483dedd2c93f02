/*
 * A case-insensitive registry of named editions; get returns null for a null or unknown name.
 */
package com.norbevia.cm.server;

import java.util.HashMap;

public class C8Edition
{
    /**
     * Must stay declared above the constants, because their constructors register themselves here
     * as they are built.
     */
    private static final HashMap<String, C8Edition> editions = new HashMap<String, C8Edition>();

    private final String name;

    public static final C8Edition ENTERPRISE = new C8Edition("Enterprise");

    public static final C8Edition MIDMARKET = new C8Edition("Midmarket");

    private C8Edition(String name)
    {
        this.name = name;

        editions.put(name.toLowerCase(), this);
    }

    public String getName()
    {
        return name;
    }

    static
    {
        // Adds the hyphenated spelling as a second key for MIDMARKET.
        editions.put("mid-market", MIDMARKET);
    }

    public static C8Edition get(String name)
    {
        if (name == null)
            return null;

        return editions.get(name.toLowerCase());
    }
}
