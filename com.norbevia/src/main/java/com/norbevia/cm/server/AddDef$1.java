/*
 * An empty package-private class with no fields or methods.
 */
package com.norbevia.cm.server;

class AddDef$1 {
}
