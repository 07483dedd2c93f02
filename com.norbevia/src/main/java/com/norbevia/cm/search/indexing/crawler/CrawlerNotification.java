/*
 * Describes one index change for a store id, holding the operation and the object class name
 * copied from the CmObject at construction.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.search.indexing.Operation;

public class CrawlerNotification {
  private final Operation operation;
  private final String storeId;
  private String objectClassName;

  public CrawlerNotification(Operation operation, CmObject cmObject) {
    this.operation = operation;
    this.storeId = cmObject.getStoreId();
    this.objectClassName = cmObject.getObjectClassName();
  }

  public CrawlerNotification(Operation operation, String storeId) {
    this.operation = operation;
    this.storeId = storeId;
    // Notifications built from a bare store id, as for DELETE, have no object and so carry the
    // empty class name.
    this.objectClassName = CmObject.NO_OBJECT_CLASS_NAME ;
  }

  public Operation getOperation() {
    return operation;
  }

  public String getStoreId() {
    return storeId;
  }

  public String getObjectClassName() {
    return objectClassName;
  }

  @Override
  public String toString() {
    return "CrawlerNotification(operation: " + operation +
        ", storeId: " + storeId +
        ", objectClass: " + getObjectClassName() +
        ")";
  }
}
