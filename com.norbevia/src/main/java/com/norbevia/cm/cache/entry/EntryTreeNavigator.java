/*
 * Exposes the first-child, sibling and parent links of cache entries through TreeNavigator, so a
 * traversal can walk the subtree below one entry; each link that holds the UNSET sentinel is
 * returned as null.
 */
package com.norbevia.cm.cache.entry;

import com.norbevia.cm.cache.CacheTypes;
import com.norbevia.cmutils.collections.TreeNavigator;

public class EntryTreeNavigator implements TreeNavigator<CacheEntry> {
    private final CacheEntry root;

    public EntryTreeNavigator(CacheEntry entry) {
        this.root = entry;
    }

    // Used to convert sentinel constant to standard Java value ('null'), and make code more readable and less error
    // prone.
    private final CacheEntry unref(CacheEntry entry) {
        return entry == CacheTypes.UNSET ? null : entry;
    }

    @Override
    public CacheEntry getRoot() {
        return root;
    }

    @Override
    public CacheEntry getChild(CacheEntry node) {
        return unref(node.getFirstChild());
    }

    @Override
    public CacheEntry getSibling(CacheEntry node) {
        // The root answers null for sibling and parent, so a walk ends at the root instead of
        // moving on to the root's siblings.
        return node == root ? null : unref(node.getSibling());
    }

    @Override
    public CacheEntry getParent(CacheEntry node) {
        return node == root ? null : unref(node.getParent());
    }

    @Override
    public void remove(CacheEntry node) {
        throw new UnsupportedOperationException();
    }

}
