package com.norbevia.cm.server;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class InstalledComponentsCache
{

  /**
   * Replaced by resetSingleton. Callers that kept the old instance keep its cached set.
   */
  private static InstalledComponentsCache singleton = new InstalledComponentsCache();

  public static InstalledComponentsCache getInstance()
  {
    return singleton;
  }
  
  public static void resetSingleton() {
    singleton = new InstalledComponentsCache();
  }

  protected static final PerfTimer QUERIES = PerfMonitor.getTimer(
      "com.norbevia.cm.server.InstalledComponentsCache.queries",
      "The number of installedComponent queries.", 6);

  /**
   * Null means not loaded yet. The next read queries the store again.
   */
  private Set<String> installedComponents = null;
  private static final String INSTALLED_COMPONENTS_QUERY = "/configuration//installedComponent";

  private InstalledComponentsCache()
  {
  }

  /**
   * The first caller after a reset runs the query while holding the lock, so concurrent callers
   * wait and do not query twice.
   */
  public synchronized Set<String> getInstalledComponents()
  {
    if (installedComponents == null)
    {
      installedComponents = refreshInstalledComponents();
    }
    return installedComponents;
  }

  /**
   * Passing null clears the cache so the next read reloads it. The observer does this on every
   * notification.
   */
  public synchronized void setInstalledComponents(Set<String> set)
  {
    installedComponents = set;
  }

  /**
   * Never returns null. On a query error the failure is logged and an empty set is returned, and
   * that empty set is cached until the next reset.
   */
  private Set<String> refreshInstalledComponents()
  {
    QUERIES.start();
    CMStoreQueryResults results = null;
    Set<String> newInstalledComponents = new HashSet<String>();

    try
    {
      // query for installedComponent elements under configuration
      results = executeComponentsQuery();
      if (results != null)
      {
        // each row is the value of componentID element
        addResultsToSet(newInstalledComponents, results);
      }
    }
    catch (CMException e)
    {
      // failure should be logged
      CMIndications.logException(e);
    }
    finally
    {
      if (results != null)
      {
        results.release();
      }
      QUERIES.stop();
    }
    // Callers get a read-only view and cannot change the cache.
    return Collections.unmodifiableSet(newInstalledComponents);
  }

  /**
   * Execute query for installedComponent elements
   * 
   * @return valid CMStoreQueryResults or null if no installedComponent were found
   * @throws CMException
   *           if executeQuery fails
   */
  private CMStoreQueryResults executeComponentsQuery() throws CMException
  {
    CMStorePath objectContext = null;

    // only the value of the componentID property is requested
    try
    {
      objectContext = CMStoreXPath.parse(INSTALLED_COMPONENTS_QUERY);
    }
    catch (CMStoreParseException ex)
    {
      // The path is a constant, so a parse failure is a programming error rather than a runtime
      // condition.
      throw new IllegalStateException("bad path: " + ex.toString());
    }
    
    CMStore store = CMExecutionContext.get().getStore();
    CMProperty props[] = new CMProperty[] {
        store.getProperty("componentID", CMObjectClass.INSTALLEDCOMPONENT)
    };
    
    CMStoreQueryResults results;

    // executeQuery on store
    try
    {
      results = store.executeQuery(objectContext, props,  
              null,  CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
    }
    catch (CMStoreObjectNotFound e)
    {
      // this is expected to happen if there are no installed components on
      // system
      results = null;
    }
    return results;
  }

  /**
   * add installed component IDs from the query results to the set
   * 
   * @param set
   *          Set<String> install component IDs
   * @param results
   *          CMStoreQueryResults obtained
   * @return Set<String> of installed component IDs
   * @throws CMException
   *           if property streaming fails
   */
  private Set<String> addResultsToSet(Set<String> set,
      CMStoreQueryResults results) throws CMException
  {
    while (results.next())
    {
      Object value = results.getValue(0);
      if (value != null)
      {
        set.add(value.toString());
      }
    }
    return set;
  }

  /**
   * check if the provided component ID is in the local copy of installed
   * components
   * 
   * @param componentID
   *          the component ID to check
   * @return boolean if the component is installed it returns true; otherwise
   *         returns false.
   */
  public boolean isComponentInstalled(String componentID)
  {
    return getInstalledComponents().contains(componentID);
  }
}
