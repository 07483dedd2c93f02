package com.norbevia.cm.util;

/**
 * Source of the unique identifiers the store gives new objects.
 */
public class CMUUIDGenerator
{
    /**
     * Built eagerly when the class loads, so getInstance returns this one object without locking.
     */
    private static final CMUUIDGenerator instance = new CMUUIDGenerator();

    private CMUUIDGenerator()
    {
    }

    public static CMUUIDGenerator getInstance()
    {
        return instance;
    }

    /**
     * A version 4 (random) UUID from a cryptographically strong generator.
     */
    public CMUUID generateRandomBasedUUID()
    {
        return new CMUUID();
    }
}
