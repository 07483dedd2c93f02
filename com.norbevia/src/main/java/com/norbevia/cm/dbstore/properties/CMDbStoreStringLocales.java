/*
 * Keeps a process-wide registry of string locales in two static maps, one keyed by numeric ID and
 * one by locale name, which every mutating method here updates together. Locale IDs are even
 * numbers starting at 2, so bit 0 of a locale code is free to mark the default locale. A typical
 * flow is loadLocales from a query result, then getLocale to fetch or create entries on demand,
 * then saveLocales to write every entry back through a prepared statement.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMStringLocale;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CMDbStoreStringLocales
{

  private static Map localesByID_ = new HashMap();
  private static Map localesByName_ = new HashMap();
  private static short nextLocaleID_ = 2;
  
  public static final short LOCALE_MASK = (short) 0xFFFE;
  public static final short DEFAULT_MASK = (short) 0x0001;
  public static final short INVALID_LOCALE = 0;
  
  public static CMStringLocale findLocale(short localeID)
  {
    // Clears the default bit before the lookup, so codes 4 and 5 both find the locale registered
    // as 4.
    return (CMStringLocale) localesByID_.get(new Short((short) (localeID & LOCALE_MASK)));
  }
  
  public static CMStringLocale findLocale(String locale)
  {
    return (CMStringLocale) localesByName_.get(locale);
  }
  
  public static CMStringLocale getLocale(String localeID,CMStringLocale mappedLocale)
  {
    // The cast holds because getLocale and addLocale only ever register CMDbStoreStringLocale
    // instances.
    CMDbStoreStringLocale locale = (CMDbStoreStringLocale) findLocale(localeID);
    
    if(locale == null)
    {
      short newLocaleID = nextLocaleID_;
      // IDs advance by 2 so the low bit stays free for the default flag
      nextLocaleID_+=2;
      
      short mappedLocaleID = INVALID_LOCALE;
      // Without a mapped locale the entry stores INVALID_LOCALE (0). A non-null mapped locale must
      // be a CMDbStoreStringLocale, or the cast fails.
      if(mappedLocale != null)
      {
        mappedLocaleID = ((CMDbStoreStringLocale)mappedLocale).getInternalID();
      }
      
      locale = new CMDbStoreStringLocale(newLocaleID,mappedLocaleID,localeID);
      localesByID_.put(new Short(locale.getInternalID()),locale);
      localesByName_.put(locale.getLocaleID(),locale);
    }
    return locale;
  }
  
  
  public static boolean isDefaultLocale(int localeCode)
  {
    // For example, code 5 has bit 0 set and counts as default, while 4 does not.
    return ((localeCode & DEFAULT_MASK) != 0);
  }
  
  public static final int size()
  {
    return localesByID_.size();
  }
  
  public static final void loadLocales(ResultSet rs)
    throws SQLException
  {
    // Loading replaces the whole registry and restarts ID allocation, so entries created before
    // this call are dropped.
    clear();
    
    while(rs.next())
    {
      // Columns are read by position: internal ID, then mapped ID, then locale name.
      addLocale(rs.getShort(1),rs.getShort(2),rs.getString(3));
    }
  }
  
  public static final void saveLocales(PreparedStatement stmt)
    throws SQLException
  {
    Collection values = localesByID_.values();
    Iterator iter = values.iterator();
    // Runs one update per locale, in the hash map's iteration order, binding parameters in the
    // same column order that loadLocales reads.
    while(iter.hasNext())
    {
      CMDbStoreStringLocale locale = (CMDbStoreStringLocale) iter.next();
      stmt.setShort(1,locale.getInternalID());
      stmt.setShort(2,locale.getMappedID());
      stmt.setString(3,locale.getLocaleID());
      stmt.executeUpdate();
    }
  }

  public static void clear()
  {
    localesByID_.clear();
    localesByName_.clear();
    nextLocaleID_ = 2;
  }
  
  public static void addLocale(short localeID,short mappedLocaleID,String localeName)
  {
    // Keeps newly allocated IDs above every loaded one. After loading IDs 2 and 8, the next
    // getLocale call hands out 10.
    nextLocaleID_ = (short) Math.max(nextLocaleID_,localeID + 2);
    CMDbStoreStringLocale locale = new CMDbStoreStringLocale(localeID,mappedLocaleID,localeName);
    localesByID_.put(new Short(locale.getInternalID()),locale);
    localesByName_.put(locale.getLocaleID(),locale);
  }
 
}
