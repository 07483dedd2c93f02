/*
 * Describes one CMID range for a crawl check and counts the crawlable objects that fell in it. The
 * first block reports its start as FIRST_ID and the last reports its end as Integer.MAX_VALUE
 * whatever was set, so the blocks together span every possible CMID.
 */
package com.norbevia.cm.search.indexing.crawler;

public class IdBlock {
    public static final int FIRST_ID = 0;
    private static final int MAX_ID = Integer.MAX_VALUE;
    /**
     * Marks an unset bound; getStartId and getEndId return it when no bound was set and no first
     * or last flag applies.
     */
    private static final int NO_ID = -1;

    private int startId = NO_ID;
    private int endId = NO_ID;
    private boolean isFirstBlock;
    private boolean isLastBlock;
    private int size = 0;

    public boolean isEmpty() {
        return size() == 0;
    }

    public int size() {
        return size;
    }

    /**
     * Only counts the object; its ID is not kept.
     */
    public void add(CmObject cmObject) {
        ++size;
    }

    public int getStartId() {
        return isFirstBlock() ? FIRST_ID : startId;
    }

    public void setStartId(int startId) {
        this.startId = startId;
    }

    public int getEndId() {
        return isLastBlock() ? MAX_ID : endId;
    }

    public void setEndId(int endId) {
        this.endId = endId;
    }

    public boolean isFirstBlock() {
        return isFirstBlock;
    }

    public void makeFirstBlock(boolean isFirstBlock) {
        this.isFirstBlock = isFirstBlock;
    }

    public boolean isLastBlock() {
        return isLastBlock;
    }

    public void makeLastBlock(boolean isLastBlock) {
        this.isLastBlock = isLastBlock;
    }

    @Override
    public String toString() {
        return "IdBlock(" + size() + " objects, " + getStartId() + " <= CMID < " + getEndId()
            + (isFirstBlock() ? " (first block)" : "")
            + (isLastBlock() ? " (last block)" : "");
    }
}
