/*
 * Declares an empty package-private class that holds no fields or methods.
 */
package com.norbevia.cm.request;

class copy$1 {
}
