/*
 * Declares an empty package-private class with no members.
 */
package com.norbevia.cm.multipart;

class ContentTypes$1 {
}
