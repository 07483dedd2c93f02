/*
 * Builds per-store-ID count and, optionally, size totals for object classes and serves them
 * through the CMStoreQueryResults cursor interface. initialize drains a source result set into a
 * list of (store ID, object class) entries, releases that source and its locks, then has
 * calculateTotals attach a CMSizeInfoArray to each entry, and finally sorts the list by the first
 * orderBy column when that column is size or count. next then walks the list, querying each store
 * ID to fill the object class, search path and default name of the current row, and getValue maps
 * the requested properties onto those fields. Every store query is bracketed by lock acquisition
 * on its path and by releaseLocks plus resetLockedPaths afterwards. initialize must run before
 * next, and getValue and saveInDatabase need a current row set by next.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreSizeUtil;
import com.norbevia.cm.dbstore.TotalSizeExecutable;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMCountInfo;
import com.norbevia.cm.properties.CMCountSizeInfo;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMSizeInfoArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CMStoreQuerySizeResults implements CMStoreQueryResults {

  /**
   * Sort constants passed to SizeInfoComparator by the four fixed subclasses below.
   */
  static final int SORT_ORDER_DESC = 0;
  static final int SORT_ORDER_ASC = 1;
  
  static final int SORT_BY_SIZE = 0;
  static final int SORT_BY_COUNT = 1;
  
  /**
   * One result entry: the store ID and object class read from the source results, plus the count
   * or size array that stays null until calculateTotals sets it.
   */
  private class ObjectSizeInfoArray {
    public String storeID_;
    public CMObjectClass objectClass_;
    public CMSizeInfoArray sizeInfoArray_;
    
    public ObjectSizeInfoArray(String storeID, CMObjectClass objectClass) {
      storeID_ = storeID;
      objectClass_ = objectClass;
      sizeInfoArray_ = null;
    }
    public void setSizeInfoArray(CMSizeInfoArray sizeInfoArray) {
      sizeInfoArray_ = sizeInfoArray;
    }    
  }
  
  /**
   * The four comparators fix order and key so initialize can pick one from the first orderBy
   * column.
   */
  private class ComparatorBySizeDesc extends SizeInfoComparator {
    ComparatorBySizeDesc() {
      super(SORT_ORDER_DESC, SORT_BY_SIZE);
    }
  }
  private class ComparatorBySizeAsc extends SizeInfoComparator {
    ComparatorBySizeAsc() {
      super(SORT_ORDER_ASC, SORT_BY_SIZE);
    }
  }  
  private class ComparatorByCountDesc extends SizeInfoComparator {
    ComparatorByCountDesc() {
      super(SORT_ORDER_DESC, SORT_BY_COUNT);
    }
  }
  private class ComparatorByCountAsc extends SizeInfoComparator {
    ComparatorByCountAsc() {
      super(SORT_ORDER_ASC, SORT_BY_COUNT);
    }
  }  
  /**
   * Orders ObjectSizeInfoArray entries by the first item of each entry's size info array, by size
   * or by count.
   */
  private  class SizeInfoComparator implements Comparator {
    private int sort_order_  = SORT_ORDER_DESC;  // desc or asc
    private int sort_by_  = SORT_BY_SIZE;  // size or count
    
    SizeInfoComparator(int sort_order, int sort_by) {
      sort_order_ = sort_order;
      sort_by_ = sort_by;
    }

    public int compare(Object lhs, Object rhs) {
      ObjectSizeInfoArray typedLhs = (ObjectSizeInfoArray) lhs; // throws cast exception
      ObjectSizeInfoArray typedRhs = (ObjectSizeInfoArray) rhs;
      CMSizeInfoArray sizeInfoArrayLhs = typedLhs.sizeInfoArray_;
      CMSizeInfoArray sizeInfoArrayRhs = typedRhs.sizeInfoArray_;
      // Only item 0 is compared, so an entry's place depends on the first class recorded for its
      // store ID.
      CMCountInfo countInfoLhs = (sizeInfoArrayLhs == null) ? null : (CMCountInfo)sizeInfoArrayLhs.getItem(0);
      CMCountInfo countInfoRhs = (sizeInfoArrayRhs == null) ? null : (CMCountInfo)sizeInfoArrayRhs.getItem(0);
      
      // Entries without count info sort after those that have it, whichever direction is
      // requested.
      if ((countInfoLhs == null) && (countInfoRhs == null)) {
        return 0;               
      } else if (countInfoLhs == null) {
        return 1;           
      } else if (countInfoRhs == null) {
        return -1;          
      } else if ((sort_by_ == SORT_BY_SIZE) &&
                 (countInfoLhs instanceof CMCountSizeInfo) && 
                 (countInfoRhs instanceof CMCountSizeInfo)) {
        CMCountSizeInfo sizeInfoLhs = (CMCountSizeInfo)countInfoLhs;
        CMCountSizeInfo sizeInfoRhs = (CMCountSizeInfo)countInfoRhs;
        // Example, descending with sizes 10 and 30: 10 - 30 < 0 yields 1, so the 30 entry comes
        // first; ascending yields -1 and the 10 entry comes first.
        if (sizeInfoLhs.getSize() == sizeInfoRhs.getSize()) {
          return 0;
        } else {
          return sort_order_ == SORT_ORDER_DESC ? 
                                  (sizeInfoLhs.getSize() - sizeInfoRhs.getSize() < 0 ? 1 : -1) :
                                  (sizeInfoLhs.getSize() - sizeInfoRhs.getSize() < 0 ? -1 : 1) ;
        }        
      } else if (sort_by_ == SORT_BY_COUNT){
        // Count ordering applies to both CMCountInfo and CMCountSizeInfo items, since both carry a
        // count.
        if (countInfoLhs.getCount() == countInfoRhs.getCount()) {
          return 0;
        } else {
          return sort_order_ == SORT_ORDER_DESC ? 
                  (countInfoLhs.getCount() - countInfoRhs.getCount() < 0 ? 1 : -1) :
                  (countInfoLhs.getCount() - countInfoRhs.getCount() < 0 ? -1 : 1) ;
       }        
      } else {
        // Reached when sorting by size while either first item is a plain CMCountInfo, as produced
        // when sizes are not included.
        return -1;
      }
    }

    // delegates to compare, passing this comparator as the left-hand side
    @Override
    public boolean equals(Object obj) {
      return this.compare(this, obj) == 0;
    }
  }  
  
  /**
   * Entries collected in initialize; next walks them in list order via currentIdx_.
   */
  private ArrayList objectSizeInfoList_ = new ArrayList();
  /**
   * Starts at -1 so the first increment in next lands on index 0; next sets it to -2 once the list
   * is exhausted.
   */
  private int currentIdx_ = -1;
  
  /**
   * Current-row fields, set by next and read by getValue, getObjectClass, getSearchPath and
   * saveInDatabase.
   */
  private String currentStoreID_;
  private CMObjectClass  objectClass_;
  private String  searchpath_;
  private String  defaultName_;
  private CMSizeInfoArray sizeInfoArray_;
  /**
   * Keys are object class IDs as strings and values are Sets of tables; these keys decide which
   * classes calculateTotals counts per store ID.
   */
  private Map objectClassesMap_; // ObjectClass ID to set of tables   
  private CMProperty[] props_;
  private boolean bIncludeSize_;
  private CMDbStoreSizeUtil.OrderByColumn[] orderBy_;
  private RequestHandler requestHandler_;
  
  /**
   * Property that getValue answers with the current size info array; matched by identity.
   */
  CMProperty sizeInfoArrayProperty_;
  
  public CMStoreQuerySizeResults(RequestHandler requestHandler, CMProperty sizeInfoArrayProperty) {
    requestHandler_ = requestHandler;
    sizeInfoArrayProperty_ = sizeInfoArrayProperty;    
  }
  
  /**
   * Requires props to contain CMProperty.STOREID and CMProperty.OBJECTCLASS, matched by identity,
   * and consumes and releases rs entirely.
   */
  public void initialize(CMStoreQueryResults rs,
          CMProperty[] props,
          CMDbStoreSizeUtil.OrderByColumn[] orderBy,
          boolean bIncludeSize,
          boolean bAllClassesInEntireCS,
          Map objectClassesMap )
  throws  CMException 
  {
    objectClassesMap_ = objectClassesMap;
    props_ = props;
    bIncludeSize_ = bIncludeSize;
    orderBy_ = orderBy;
    
    int storeIDPropIdx = -1;
    int objectClassPropIdx = -1;
    // If a property appears more than once, the later index wins.
    for (int i=0; i<props.length; i++) {
      if (props[i] == CMProperty.STOREID) {
        storeIDPropIdx = i;
      } else if (props[i] == CMProperty.OBJECTCLASS) {
        objectClassPropIdx = i;
      } 
    }
    if (storeIDPropIdx < 0) {
      throw new IllegalStateException("STOREID property is missing in querySize property list.");
    }
    if (objectClassPropIdx < 0) {
      throw new IllegalStateException("OBJECTCLASS property is missing in querySize property list.");
    }
    // first get the list of set of store ids   
    // also get the list of set of object classes for each store id
    while (rs.next() != false) {      
      // get the storeID value 
      Object storeID = null;
      storeID = rs.getValue(storeIDPropIdx);
      Object objectClass = null;
      objectClass = rs.getValue(objectClassPropIdx);
      // The store ID value must be non-null because toString is called on it, and the object class
      // value must be a CMObjectClass.
      objectSizeInfoList_.add(new ObjectSizeInfoArray(storeID.toString(), (CMObjectClass)objectClass));
    }
    // The source results and their locks are dropped before calculateTotals, which locks each of
    // its own queries separately.
    rs.release();            
    rs.getStore().getLockManager().releaseLocks();
    requestHandler_.resetLockedPaths();    
    
    // Totals must exist before sorting, because every comparator reads sizeInfoArray_.
    calculateTotals(bAllClassesInEntireCS);
    
    // sort the result    
    if (orderBy_ != null && orderBy_.length > 0) {      
      Comparator sizeInfoComparator = null;
      // Only the first orderBy column counts; a column other than size or count leaves the
      // comparator null, and the list is then left unsorted.
      if (orderBy_[0].columnName_.equalsIgnoreCase("size")) {
        if (orderBy_[0].descending_) {
          sizeInfoComparator = new ComparatorBySizeDesc();
        } else {
          sizeInfoComparator = new ComparatorBySizeAsc();
        }
      } else if (orderBy_[0].columnName_.equalsIgnoreCase("count")) {
        if (orderBy_[0].descending_) {
          sizeInfoComparator = new ComparatorByCountDesc();
        } else {
          sizeInfoComparator = new ComparatorByCountAsc();
        }
      }  
      if (sizeInfoComparator != null) {
        Collections.sort(objectSizeInfoList_, sizeInfoComparator);
      }
    }
    
  }
  
  /**
   * Fills the size info array of every collected entry, either from whole-store class counts or by
   * querying each class under each store ID.
   */
  public void calculateTotals(boolean bAllClassesInEntireCS) throws CMException {
    
    CMStore store = CMExecutionContext.get().getStore();
    CMObjectClasses objectClasses = store.getObjectClasses();

    // With bAllClassesInEntireCS and exactly one entry, that entry receives a count for every
    // class returned by selectAllClassCounts, with no sizes and ignoring objectClassesMap_.
    if (bAllClassesInEntireCS && objectSizeInfoList_.size() == 1) {
      Map allClassCounts = CMDbStoreSizeUtil.selectAllClassCounts(store);
      Set allClasses = allClassCounts.keySet();
      Iterator iter = allClasses.iterator();
      CMSizeInfoArray sizeInfoArray = new CMSizeInfoArray();
      while (iter.hasNext()) {
        // Keys of the count map are Integer class IDs and values are Long counts.
        Integer classIdObject = (Integer) iter.next();
        long classCount = ((Long)allClassCounts.get(classIdObject)).longValue();
        int classId = classIdObject.intValue();          
        CMObjectClass objectClass = objectClasses.getClassByID(classId);
        String className = objectClass.getName();
        CMCountInfo sizeInfo = new CMCountInfo(className, classCount);
        sizeInfoArray.add(sizeInfo);        
      }
      ((ObjectSizeInfoArray)objectSizeInfoList_.get(0)).setSizeInfoArray(sizeInfoArray);
    } else {
      
      // go through all the store ids in the objectSizeInfoList_
      for (int i=0; i < objectSizeInfoList_.size(); i++) {
        // Each entry gets a fresh array with one item per mapped class that has tables and
        // non-null query results.
        CMSizeInfoArray sizeInfoArray = new CMSizeInfoArray();
        
        String currentStoreID = ((ObjectSizeInfoArray)objectSizeInfoList_.get(i)).storeID_;
        
        // create the StoreID path
        CMStoreXPath storeIDPath = null;
        // For store ID 42 this builds the path storeID("42").
        String sPath = "storeID(\"" + currentStoreID + "\")";
        storeIDPath = new CMStoreXPath(sPath, ICMLockManager.LM_PATHUSAGE_QUERY);
        
        // for each object class
        //   find out the tables this object class involves
        //   add the storeIDPath and the class name test
        //   run a query to get all the objects of the specified object class
        //   add up the sum of sizes from all those tables 
        
        Set classesSet = objectClassesMap_.keySet();
        Iterator iter = classesSet.iterator(); 
      
        while (iter.hasNext()) {
          String classIdString = (String)iter.next();
          // Class IDs are held as strings in the map and parsed to int for lookup.
          CMObjectClass objectClass = objectClasses.getClassByID(Integer.valueOf(classIdString).intValue());
          String className = objectClass.getName(); 
          CMCountInfo sizeInfo = null;
          {
            // base search path +  [ (@objectClass="class1")   ]
            try{
              StringBuffer buffer = new StringBuffer();              
              // release the locks before querying
              store.getLockManager().releaseLocks();  
              requestHandler_.resetLockedPaths();
              
              buffer.setLength(0);               
              Set tablesSet = (Set)objectClassesMap_.get(classIdString);
              // skip classes with no table mapping
              if (tablesSet == null) {
                // The continue still runs the enclosing finally, which releases locks.
                continue;
              }
              
              // construct the xPath string              
              buffer.append(storeIDPath + "//*[");
              buffer.append("@objectClass=\"");
              buffer.append(className);
              buffer.append("\"");
              buffer.append("]");
              CMStoreXPath path = new CMStoreXPath(buffer.toString(), ICMLockManager.LM_PATHUSAGE_QUERY);
              
              // lock all the paths
              requestHandler_.addObjectContextToLockPaths(path);
              // The path is locked before the query runs and is released in the finally below.
              requestHandler_.LockPaths();
              
              CMIntList objectIDsList = null;
              CMStoreQueryResults results = null;
              try {
                results = store.executeQuery(path, null, null, CMStore.OP_QUERY, CMStore.PERM_NOACCMAN, (java.util.ArrayList)null);
                if (results == null) {
                   // A null result skips the class without adding an item to the array.
                   continue;  // the results are null
                }
                objectIDsList = new CMIntList();              
                while (results.next()) {
                  objectIDsList.add(results.getObjectID());
                }
              } finally {
                // Results are released even when reading object IDs throws.
                if (results != null ) results.release();
              }
              
              // we have all the object id's of the objects of this class in this store id
              // do the CMDbStoreSizeUtil.selectTotalSize
              int[] objectIDs = objectIDsList.toArray();
              // Size is computed only when requested and when at least one object was found;
              // otherwise it stays 0. Three found objects give CMCountSizeInfo(name, 3, total), or
              // CMCountInfo(name, 3) without sizes.
              if (bIncludeSize_) {
                long totalSize = 0;
                if (objectIDsList.size() > 0) {
                  totalSize =  new TotalSizeExecutable((CMDbStore) store).calculate(tablesSet, objectIDs);
                }                     
                sizeInfo = new CMCountSizeInfo(className, objectIDs.length, totalSize);
              } else {
                sizeInfo = new CMCountInfo(className, objectIDs.length);                
              }
              sizeInfoArray.add(sizeInfo);
              
            } finally {
              //release all the path locks
              store.getLockManager().releaseLocks();  
              requestHandler_.resetLockedPaths();
            }
          }
        }
        ((ObjectSizeInfoArray)objectSizeInfoList_.get(i)).setSizeInfoArray(sizeInfoArray);
      }
    }
  }
  
  /**
   * Writes the current row's totals through CMDbStoreSizeUtil; does nothing before a row is
   * current or after next returns false, since the store ID or class is then null.
   */
  public void saveInDatabase() throws CMException {
    if (currentStoreID_ == null || objectClass_ == null) return;
    CMStore store = CMExecutionContext.get().getStore();
    CMDbStoreSizeUtil.saveAllTotalsInDatabase(store, currentStoreID_, objectClass_.getID(), sizeInfoArray_);    
  }
  
  /**
   * Advances to the next entry whose store ID query yields at least one row, skipping entries
   * whose query yields null or no rows, and copies the object class, search path and name of that
   * first row.
   */
  public boolean next() throws CMException {
    // Cleared first so that getValue throws when no row is found.
    currentStoreID_ = null;
    sizeInfoArray_ = new CMSizeInfoArray();
    
    CMStore store = CMExecutionContext.get().getStore();
    CMStoreQueryResults results = null;
    CMStoreXPath storeIDPath = null;
    try {
      do {
        store.getLockManager().releaseLocks();
        requestHandler_.resetLockedPaths();
        
        currentIdx_ ++;
        if (currentIdx_ >= objectSizeInfoList_.size()) {
          // Marks the end of iteration.
          currentIdx_ = -2;
          return false;
        }
  
        currentStoreID_ = ((ObjectSizeInfoArray)objectSizeInfoList_.get(currentIdx_)).storeID_;
        sizeInfoArray_ = ((ObjectSizeInfoArray)objectSizeInfoList_.get(currentIdx_)).sizeInfoArray_;
        
        // A null store ID ends iteration at once.
        if (currentStoreID_ == null) return false;
        
        String sPath = "storeID(\"" + currentStoreID_ + "\")";
         storeIDPath = new CMStoreXPath(sPath, ICMLockManager.LM_PATHUSAGE_QUERY);
        
        requestHandler_.addObjectContextToLockPaths(storeIDPath);
        requestHandler_.LockPaths();
        
        // Releases the results of the previous attempt before querying the next store ID.
        if (results != null) results.release();
        results = null;
        // The surrounding loop repeats while this query returns null or no row.
        results = store.executeQuery( storeIDPath, null, null, CMStore.OP_QUERY, CMStore.PERM_NOACCMAN, (java.util.ArrayList)null );
        // normally we'll get one result here. In case we don't, move on to the next store id
      } while (results == null || !results.next());
    
      objectClass_ = results.getObjectClass();
      searchpath_ = results.getSearchPath();
      defaultName_ = results.getName();
    } finally {
      // Locks and results are always released here, so the row's values survive only in the copied
      // fields.
      store.getLockManager().releaseLocks();  
      requestHandler_.resetLockedPaths();
      
      if (results != null ) results.release();
    }
    
    return true;
  }

  /**
   * Looks up the property's position in props_ using equals; a property not in the list gives -1,
   * which the overload rejects.
   */
  public Object getValue(CMProperty prop) throws CMException {
    return getValue(Arrays.asList(props_).indexOf(prop));
  }

  /**
   * Throws IndexOutOfBoundsException for an out-of-range index or when no row is current.
   */
  public Object getValue(int index) throws CMException {
    if (index >= 0 && index < props_.length) {
      if (currentStoreID_ == null) {
        throw new IndexOutOfBoundsException();
      }
    } else {
      throw new IndexOutOfBoundsException();
    }

    CMProperty prop = props_[index];

    // Properties are matched by identity; any other requested property yields null.
    if (prop == CMProperty.STOREID) {
      return currentStoreID_;
    }

    if (prop == CMProperty.SEARCHPATH) {
      return searchpath_;
    }

    if (prop == CMProperty.OBJECTCLASS) {
      return objectClass_;
    }
    
    if (prop == CMProperty.DEFAULTNAME) {
      return defaultName_;
    }
    
    if (prop == sizeInfoArrayProperty_) {
      return sizeInfoArray_;
    }

    return null;
  }

  /**
   * Always reports false.
   */
  public boolean wasAcquired() {return false;}

  public int getObjectID() {
    // This and the other members that throw IllegalStateException are not available on this result
    // type.
    throw new IllegalStateException("not supported.");
  }

  public String getPath() {
    // Returns the same value as getSearchPath.
    return searchpath_;
  }  
  
  public String getSearchPath() {
    return searchpath_;
  }

  public String getParentSearchPath() {
    throw new IllegalStateException("not supported.");
  }

  public int getParentObjectID() {
    throw new IllegalStateException("not supported.");
  }
  
  public String getSecurityReference() {
    throw new IllegalStateException("not supported.");
  }

  public CMAncestors getAncestors() {
    throw new IllegalStateException("not supported.");
  }

  public String getName() {
    throw new IllegalStateException("not supported.");
  }

  public CMObjectClass getObjectClass() {
    return objectClass_;
  }

  public int getTenantID() {
    throw new IllegalStateException("not supported.");
  }

  public boolean hasPermission(String sCapability) {
    throw new IllegalStateException("not supported.");
  }

  public boolean hasExternalProperty(CMProperty prop) {
    throw new IllegalStateException("not supported.");
  }

  public int getState() {
    throw new IllegalStateException("not supported.");
  }

  public void exclude() {
    throw new IllegalStateException("not supported.");    
  }

  public void reset() {
    throw new IllegalStateException("not supported.");
  }

  /**
   * Does nothing, because initialize, calculateTotals and next release their results themselves.
   */
  public void release() { 
    // do nothing
  }
  
  public void rewind() {
    throw new IllegalStateException("not supported.");
  }

  public boolean supportsRewind() {
    return true;
  }

  public boolean supportsSkipObjects() {
    return false;
  }

  public CMStore getStore() {
      // Taken from the request handler, while the calculations use the store of
      // CMExecutionContext.
      return requestHandler_.getStore();
  }

}
