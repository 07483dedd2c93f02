/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.norbevia.cm.dbstore;

class CMDbStoreCacheQueryResults$1 {}
