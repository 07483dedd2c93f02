/*
 * Ordered list of crawled CM objects that also records the CMIDs of the first and last objects
 * added, which describe the block.
 */
package com.norbevia.cm.search.indexing.crawler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CmObjects implements Iterable<CmObject> {
  private final List<CmObject> objects = new ArrayList<>();
  private int startId;
  private int endId;

  public boolean isEmpty() {
    return objects.isEmpty();
  }

  public int size() {
    return objects.size();
  }

  public void add(CmObject cmObject) {
    if (isEmpty()) {
      // Only the first add sets startId and every add moves endId, so rows added in CMID order
      // bound the block; an empty list reports 0 for both.
      startId = cmObject.getCmId();
    }
    objects.add(cmObject);
    endId = cmObject.getCmId();
  }

  public int getStartId() {
    return startId;
  }

  public int getEndId() {
    return endId;
  }

  @Override
  public Iterator<CmObject> iterator() {
    return objects.iterator();
  }

  @Override
  public String toString() {
    return "CmObjects(" + objects.size() + " objects" +
        ", starting at CMID: " + getStartId() +
        ", ending at CMID: " + getEndId() +
        ")";
  }
}
