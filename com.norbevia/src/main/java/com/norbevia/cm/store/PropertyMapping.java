/*
 * Declares accessors for a fixed set of CMProperty roles, plus lookup, registration and creation
 * of CMDbProperty entries by name, for a store implementation to supply.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.properties.CMProperty;

public interface PropertyMapping {
  
  public abstract CMProperty searchPath();

  public abstract CMProperty objectClass();

  public abstract CMProperty members();

  public abstract CMProperty defaultName();

  public abstract CMProperty securityMembers();

  public abstract CMProperty distributionMembers();

  public abstract CMDbProperty getProperty(String name);

  public abstract void setProperty(String name, CMDbProperty prop);

  public abstract CMDbProperty newCMProperty(String lname);

}
