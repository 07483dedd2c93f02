/*
 * Decorates another AAAProvider by timing each delegated call against static counters, then
 * returns the wrapped provider's result or lets its exception propagate. Every timed method
 * follows the same pattern: start a category timer, delegate, and stop the timer in a finally
 * block so failed calls are measured too. The timers and counters are static, so all proxy
 * instances share them. Calls fall into search, access-check and authentication categories, plus a
 * general bucket for policy, namespace and lifecycle calls; Failed and Succeeded are forwarded
 * without timing.
 */
package com.norbevia.cm.cam;

import com.norbevia.CAM.AAAException;
import com.norbevia.CAM.AAA_AznRequest_t;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.BroadcastCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.server.XMLElement;

/**
 * This class monitors the amount of time spent in CAM searches and authentications
 */

public class AAACounterProxy
  implements AAAProvider
{

  /**
   * CAMTotal is the overall counter. inCAM feeds only this one, while each category timer below is
   * built on a BroadcastCounter given both CAMTotal and its own category counter.
   */
  public static final Counter CAMTotal = new AccumulatingCounter( ).makeThreadLocal();
  private static final Timer inCAM = new Timer( CAMTotal );
  public static final Counter CAMSearch = new AccumulatingCounter( ).makeThreadLocal();
  private static final Timer inSearch = new Timer( new BroadcastCounter( CAMTotal, CAMSearch ) );
  public static final Counter CAMCheckAccess = new AccumulatingCounter( ).makeThreadLocal();
  private static final Timer inCheckAccess = new Timer( new BroadcastCounter( CAMTotal, CAMCheckAccess ) );
  public static final Counter CAMAuthenticate = new AccumulatingCounter( ).makeThreadLocal();
  private static final Timer inAuthenticate = new Timer( new BroadcastCounter( CAMTotal, CAMAuthenticate ) );
  /**
   * The wrapped provider does the actual work. It is not checked for null, so a null provider
   * fails on the first delegated call.
   */
  private AAAProvider aaa;
  public AAACounterProxy( AAAProvider _aaa ) {
    aaa = _aaa;
  }
  
  /**
   * When the wrapped provider is AAAProvider_CAM, its XMLElement overload calls its own String
   * overload directly, so one authentication is timed once, not twice.
   */
  public String invoke(String document, AAAProvider.Action action)
	  throws AAAException {
	try
	  {
	    // Both invoke overloads are charged to the authentication counter whatever the Action, so
	    // logon, logoff and every other action land in the same total.
	    inAuthenticate.start( );
	    return aaa.invoke( document, action );
	  }
	  finally
	  {
	    inAuthenticate.stop( );
	  }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#invoke(com.norbevia.cm.server.XMLElement, com.norbevia.cm.cam.AAAProvider.Action)
   */
  public String invoke(XMLElement headerElement, AAAProvider.Action action)
	  throws AAAException {
	try
	  {
	    inAuthenticate.start( );
	    return aaa.invoke( headerElement, action );
	  }
	  finally
	  {
	    inAuthenticate.stop( );
	  }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#BulkCheckAccess(java.lang.String, com.norbevia.CAM.AAA_AznRequest_t[], java.lang.String)
   */
  public int BulkCheckAccess( String passport, AAA_AznRequest_t[] requests, String ns )
    throws AAAException
  {
      try
      {
        // Bulk and single access checks share the check-access counter, so its total does not tell
        // them apart.
        inCheckAccess.start( );
        return aaa.BulkCheckAccess( passport, requests, ns );
      }
      finally
      {
        inCheckAccess.stop( );
      }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#CheckAccess(java.lang.String, byte[], java.lang.String, java.lang.String, java.lang.String)
   */
  public int CheckAccess( String passport, byte[] policy, String ns, String ruleName, String operation )
    throws AAAException
  {
    try
    {
      inCheckAccess.start( );
      return aaa.CheckAccess( passport, policy, ns, ruleName, operation );
    }
    finally
    {
      inCheckAccess.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#CreatePolicy(java.lang.String, java.lang.String)
   */
  public byte[] CreatePolicy( String value, String passport )
    throws AAAException
  {
    try
    {
      // Policy creation, deletion, description, duplication and update have no category of their
      // own and go to inCAM, which records only into CAMTotal.
      inCAM.start( );
      return aaa.CreatePolicy( value, passport );
    }
    finally
    {
      inCAM.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#DeletePolicy(byte[], java.lang.String)
   */
  public int DeletePolicy( byte[] policy, String passport )
    throws AAAException
  {
    try
    {
      inCAM.start( );
      return aaa.DeletePolicy( policy, passport );
    }
    finally
    {
      inCAM.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#DescribePolicy(java.lang.String, byte[], java.lang.String, java.lang.String)
   */
  public String DescribePolicy( String passport, byte[] policy, String ns, String options )
    throws AAAException
  {
    try
    {
      inCAM.start( );
      return aaa.DescribePolicy( passport, policy, ns, options );
    }
    finally
    {
      inCAM.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#DuplicatePolicy(byte[], java.lang.String)
   */
  public byte[] DuplicatePolicy( byte[] policy, String passport )
    throws AAAException
  {
    try
    {
      inCAM.start( );
      return aaa.DuplicatePolicy( policy, passport );
    }
    finally
    {
      inCAM.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#Failed(int)
   */
  public boolean Failed( int phResult )
  {
    // Failed only interprets a result code, so it is forwarded without a timer.
    return aaa.Failed( phResult );
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#GetNamespaceList(java.lang.String, java.lang.String)
   */
  public String GetNamespaceList( String config, String options )
    throws AAAException
  {
    try
    {
      // Namespace listing, initialization, reconfiguration and termination are likewise charged
      // only to CAMTotal.
      inCAM.start( );
      return aaa.GetNamespaceList( config, options );
    }
    finally
    {
      inCAM.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#Initialize(java.lang.String, java.lang.String, java.lang.String)
   */
  public int Initialize( String string, String string2, String string3 )
    throws AAAException
  {
    try
    {
      inCAM.start( );
      return aaa.Initialize( string, string2, string3 );
    }
    finally
    {
      inCAM.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#Reconfigure(java.lang.String, java.lang.String)
   */
  public int Reconfigure( String string, String string2 )
    throws AAAException
  {
    try
    {
      inCAM.start( );
      return aaa.Reconfigure( string, string2 );
    }
    finally
    {
      inCAM.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#Search(java.lang.String, java.lang.String)
   */
  public String Search( String passport, String query )
    throws AAAException
  {
    try
    {
      // Searches are the only calls timed by inSearch.
      inSearch.start( );
      return aaa.Search( passport, query );
    }
    finally
    {
      inSearch.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#Succeeded(int)
   */
  public boolean Succeeded( int phResult )
  {
    return aaa.Succeeded( phResult );
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#Terminate(java.lang.String, java.lang.String)
   */
  public int Terminate( String string, String string2 )
    throws AAAException
  {
    try
    {
      inCAM.start( );
      return aaa.Terminate( string, string2 );
    }
    finally
    {
      inCAM.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#UpdatePolicy(byte[], java.lang.String, java.lang.String)
   */
  public byte[] UpdatePolicy( byte[] string, String string2, String string3 )
    throws AAAException
  {
    try
    {
      inCAM.start( );
      return aaa.UpdatePolicy( string, string2, string3 );
    }
    finally
    {
      inCAM.stop( );
    }
  }
  /* (non-Javadoc)
   * @see com.norbevia.cm.cam.AAAProvider#validate(java.lang.String)
   */
  public boolean validate( String passport )
  {
    try
    {
      // Validation is timed as an access check, matching AAAProvider_CAM, whose validate runs an
      // empty bulk access check.
      inCheckAccess.start( );
      return aaa.validate( passport );
    }
    finally
    {
      inCheckAccess.stop( );
    }
  }
  
}
