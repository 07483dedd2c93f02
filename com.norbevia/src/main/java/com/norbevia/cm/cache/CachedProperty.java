/*
 * Empty marker type that ICache uses to key quick lookups.
 */
package com.norbevia.cm.cache;

public class CachedProperty
{
}
