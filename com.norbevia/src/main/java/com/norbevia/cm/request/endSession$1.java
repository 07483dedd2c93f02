/*
 * Declares an empty package-private class with no state or behavior.
 */
package com.norbevia.cm.request;

/**
 * Only code in this package can reference it.
 */
class endSession$1
{
}
