package com.norbevia.cm.cam;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.accman.CMCAMNamespace;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.Servlet;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cmutils.xml.XMLUtils;

/**
 * Resolves searches below OpenID namespaces in CM instead of passing them
 * to the wrapped aaa provider.
 *
 */

public class AAAProvider_OpenIDProxy extends CMAAAProxyBase
{
  /**
   * A marker at the start of a search query that tells us to not resolve the query in CM and instead just pass 
   * the search query on to the underlying aaa provider.
   */
  public static String AAA_PASSTHROUGH_TAG = "<!-- pass -->";

  /**
   * A flag indicating whether or not we are disabled.
   */
  private boolean isDisabled;
  
  /**
   * Create an AAAProvider_OpenIDProxy.
   * 
   * @param aaa The aaa to wrap around.
   */
  public AAAProvider_OpenIDProxy( AAAProvider aaa )
  {
    // Starts enabled, since the disabled flag defaults to false.
    super( aaa );
  }
  
  /**
   * Enable or disable resolving searches in CM.
   * 
   * @param enabled True to enable, false to disable.
   */
  public void enable( boolean enabled )
  {
    isDisabled = !enabled;
  }
  
  /**
   * Return true if resolving searches in CM is enabled.
   * 
   * @return true if resolving searches in CM is enabled
   */
  public boolean isEnabled( )
  {
    return !isDisabled;
  }
  
  /**
   * Runs the search in CM when it targets an OpenID namespace the user is
   * authenticated into, otherwise passes it on to the wrapped aaa provider.
   * 
   * @param passport The passport to use.
   * @param query The search query.
   * @return The result of the search.
   */
  public String Search( String passport, String query )
      throws AAAException
  {
    if ( shouldResolveInCM( query ) )
    {
      try
      {
        // The query is run by the CM servlet as UTF-8 bytes and its reply is decoded as UTF-8.
        byte[] result = getServlet( ).ExecuteStaticRequest( query.getBytes( "utf-8" ), true );
        
        return new String( result, "utf-8" );
      }
      catch ( Exception e )
      {
        // Any failure is rethrown as an AAA error so callers see the same exception as from the
        // wrapped provider.
        throw new AAAException( "", e );
      }
    }
    else
    {
      return aaa.Search( passport, query );
    }
  }
  
  /**
   * 
   * @return get the CM servlet.
   */
  private Servlet getServlet( )
  {
    return ContentManager.servlet_;
  }
  
  /**
   * Return true if we should try to resolve the search in CM
   * @param query The raw query.
   * @return true if the search should be resolved in CM
   */
  private boolean shouldResolveInCM( String query )
  {
    // Checks run cheapest first; any failed test sends the search to the wrapped provider.
    if ( isDisabled )
    {
      return false;
    }
    
    if ( isPassThrough( query ) )
    {
      return false;
    }
    
    String value = getSearchParamater( query );
    if ( value == null )
    {
      return false;
    }
    
    CMStoreXPath path;
    try
    {
      path = new CMStoreXPath( value );
    }
    catch ( CMStoreParseException e )
    {
      return false;
    }
    
    CMExecutionContext ctx = CMExecutionContext.get( );
    
    String camid = path.getCAMIDFromFirstStep( );
    // Searches with no CAMID, or on the current user, go to the wrapped provider.
    if ( camid == null || camid.equals( ctx.getCurrentUser( ) ) )
    {
      return false;
    }
    
    CMCAMNamespace ns = CMCAMIDHelper.getNamespaceFromCAMID( camid );
    // A search for just the namespace itself still goes to the wrapped provider; deeper paths
    // resolve in CM only if the user has logged into it.
    return ns != null && ns.isOpenID( )
        && !( ns.getID( ).equals( camid ) && path.size( ) == 1 )
        && ctx.isUserAuthenticatedIntoNamespace( ns.getID( ) ); 
  }
  
  /**
   * Return true if we should pass the query on through.
   * @param query The query
   * @return True if this query is a passthrough
   */
  private boolean isPassThrough( String query )
  {
    int markerPos = 0;
    // An XML declaration before the marker is skipped; with none the marker must be at the very
    // start.
    if ( query.startsWith( "<?" ) )
    {
      markerPos = query.indexOf( "?>" ) + 2;
    }
    
    return query.startsWith( AAA_PASSTHROUGH_TAG, markerPos );
  }
  
  /**
   * Get the search paramater out of the xml search query.
   * 
   * @param query the Xml search query.
   * @return The paramater from the query.
   */
  private String getSearchParamater( String query )
  {
    // Without a closing search tag there is no parameter and the query is not resolved in CM.
    int searchEnd = query.indexOf( "</search>" );
    if ( searchEnd == -1 )
    {
      return null;
    }
    
    //note: make sure not to use unsafe string replace here!
    //if you have the passport in the search, then it could have &quote; which would get mangled.
    int searchStart = query.lastIndexOf( '>', searchEnd - 1 );
    
    return XMLUtils.unescape(query.substring( searchStart + 1, searchEnd ));
  }
}
