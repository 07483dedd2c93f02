/*
 * Holds one CM object as read by the crawler: its store id, version, class id, object id, CMID and
 * an optional parent. The crawlability check and the class-name lookup resolve the class id the
 * same way: class id 0 is the root class and the unset value -1 is no class. The internal store id
 * is built lazily from the store id and dropped whenever the store id changes, so the two never
 * drift apart.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.store.InternalStoreId;

public class CmObject {
  static final String NO_OBJECT_CLASS_NAME = "";
  static final int NO_CLASS_ID = -1;
  static final int ROOT_CLASS_ID = 0;

  private String storeId;
  private InternalStoreId internalStoreId;
  private int version;
  /**
   * Starts unset, so an object whose class was never assigned resolves to no class, is not
   * crawlable and reports an empty class name.
   */
  private int classId = NO_CLASS_ID;
  private String objId;
  private int cmId;
  private CmObject parent;

  public InternalStoreId getInternalStoreId() {
    // Built on first use; setStoreId clears it, so the next call reflects the new store id.
    if (internalStoreId == null) {
      internalStoreId = new InternalStoreId(getStoreId());
    }
    return internalStoreId;
  }

  public String getStoreId() {
    return storeId;
  }

  public void setStoreId(String storeId) {
    this.storeId = storeId;
    invalidateInternalStoreId();
  }

  private void invalidateInternalStoreId() {
    internalStoreId = null;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public int getClassId() {
    return classId;
  }

  public void setClassId(int classId) {
    this.classId = classId;
  }

  public String getObjId() {
    return objId;
  }

  public void setObjId(String objId) {
    this.objId = objId;
  }

  public int getCmId() {
    return cmId;
  }

  public void setCmId(int cmId) {
    this.cmId = cmId;
  }

  public boolean isCrawlable() {
    CMObjectClass objectClass = getObjectClass();
    // A null class, as for the unset class id -1, is never crawlable.
    return objectClass != null && objectClass.isIndexable();
  }

  private CMObjectClass getObjectClass() {
    return isRootObject() ? CMObjectClass.ROOT : getObjectClassByID();
  }

  private boolean isRootObject() {
    return getClassId() == ROOT_CLASS_ID;
  }

  private CMObjectClass getObjectClassByID() {
    return classId!=NO_CLASS_ID ? CMObjectClass.getObjectClassByID(classId) : null;
  }

  public String getObjectClassName() {
    CMObjectClass objectClass = getObjectClass();
    return objectClass != null ? objectClass.getName() : NO_OBJECT_CLASS_NAME ;
  }

  public boolean hasParent() {
    return parent != null;
  }

  public CmObject getParent() {
    return parent;
  }

  public void setParent(CmObject parent) {
    this.parent = parent;
  }

  public String getParentStoreId() {
    // Returns null for objects without a parent; the consistency checker compares this value
    // null-safely against the parent store id held in the index.
    return parent != null ? parent.getStoreId() : null;
  }

  @Override
  public String toString() {
    return "CmObject(storeId:" + getStoreId() +
        ", version:" + getVersion() +
        ", classId:" + getObjectClassName() +
        ", cmId:" + getCmId() +
        ", objId:" + getObjId() +
        ", parent:" + getParent() +
        ")";
  }
}
