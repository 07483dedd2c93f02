/*
 * Holds the single database property set, publishes it as CMPropertySet.CM, and collects the
 * tables that property columns are stored in. Each table name is uppercased and kept once, in
 * sorted order, in the full list and in either the update-on-copy or the copy-on-copy list;
 * CMOBJECTS is left out of all of them.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertySets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CMDbPropertySets extends CMPropertySets {

  
  protected static int           maxNumTables_     = 80;
  
  private ArrayList<String> tables_ = 
    new ArrayList<String>(maxNumTables_);
  
  private ArrayList<String> copyOnCopyTables_ =
    new ArrayList<String>(maxNumTables_);
  private List<String> updateOnCopyTables_ = new ArrayList<String>(5);
  
  public CMDbPropertySets()
  {
    propertySets_ = new CMPropertySet[1];

    // Passing this lets the new set report each property's tables back through addTable; it also
    // replaces whatever CMPropertySet.CM held before.
    CMPropertySet.CM = new CMDbPropertySet(CMSOAPConstants.NS_BIBUS, this);
    propertySets_[0] = CMPropertySet.CM;
  }

  public void addTable( String tableName, boolean updateOnCopy )
  {
    tableName = tableName.toUpperCase();
    if (tableName.equals("CMOBJECTS"))
      return;
    
    if (updateOnCopy)
      insertTable(tableName,this.updateOnCopyTables_);
    else
      insertTable(tableName,this.copyOnCopyTables_);
    
    insertTable(tableName,this.tables_);
  }
  
  private static void insertTable(String tableName, List<String> list)
  {
    // binarySearch needs a sorted list, which this insertion preserves: for [A, C], B gives -2 and
    // goes in at index 1, and a name already present is skipped.
    int index = Collections.binarySearch(list, tableName);
    if (index < 0)
      list.add(-index - 1, tableName);
  }

  public int getTableCount()
  {
    return this.tables_.size();
  }
  
  public ArrayList<String> getTables()
  {
    // The live list is returned, so callers see later additions.
    return this.tables_;
  }
  
  public int getTableIndex(String name)
  {
    // Returns a negative value when the name is absent; the name must be given in uppercase to
    // match.
    return Collections.binarySearch(this.tables_,name);
  }
  
  public ArrayList<String> getCopyOnCopyTables()
  {
      return this.copyOnCopyTables_;
  }
  
  public List<String> getUpdateOnCopyTables()
  {
      return this.updateOnCopyTables_;
  }
}
