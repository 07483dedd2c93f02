package com.norbevia.cm.cache;

/**
 *
 * The assert class used by the cache class, used to quickly find errors.
 *
 */

public class CacheAssert {

    /**
     * Throws IllegalStateException with the message when the condition is false.
     */
    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

}
