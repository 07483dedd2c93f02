package com.norbevia.cm.connectors.SDSConnector;

//////////////////////////////////////////////////////////////////////////////
//
//
//  Class:
//     SynchronizationEntry
//
//  Purpose:
//     This class represents a single row returned by executing a synchronization
//     query against CM storage.
//
///////////////////////////////////////////////////////////////////////////////////////////
public class SynchronizationEntry
{
  /**
   * Holds only strings, and they are non-null when built by queryAllSchedules. Fields are public
   * and mutable.
   */
  public String taskID;
  public String version;
  public String storeID;
 
  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // Methods: Constructor
  //
  ///////////////////////////////////////////////////////////////////////////////////////////
  public SynchronizationEntry(String taskID, String version, String storeID)
  {
    // Values are stored as given, with no checks or copies.
    this.taskID = taskID;
    this.version = version;
    this.storeID = storeID;
  }
}
