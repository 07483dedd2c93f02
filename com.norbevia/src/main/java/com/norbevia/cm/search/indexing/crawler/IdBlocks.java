/*
 * Holds ID blocks in insertion order and offers two independent ways to walk them: the
 * getFirst/getNext cursor and the for-each iterator.
 */
package com.norbevia.cm.search.indexing.crawler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IdBlocks implements Iterable<IdBlock> {
    private List<IdBlock> posts = new ArrayList<IdBlock>();
    private Iterator<IdBlock> iterator;

    /**
     * Resets the cursor; getNext needs getFirst called first and returns null once the blocks run
     * out.
     */
    public IdBlock getFirst() {
        iterator = posts.iterator();
        return getNext();
    }

    public IdBlock getNext() {
        return iterator.hasNext() ? iterator.next() : null;
    }

    public void add(IdBlock idBlock) {
        posts.add(idBlock);
    }

    public boolean hasLastBlock() {
        return !posts.isEmpty() && getLastBlock().isLastBlock();
    }

    private IdBlock getLastBlock() {
        return posts.get(posts.size() - 1);
    }

    @Override
    public Iterator<IdBlock> iterator() {
        return posts.iterator();
    }
}
