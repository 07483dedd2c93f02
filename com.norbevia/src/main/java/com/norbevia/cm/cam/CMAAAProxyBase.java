/*
 * Abstract base for AAAProvider decorators: every method forwards its arguments to the wrapped
 * provider and returns its result or exception unchanged, so a subclass overrides only the calls
 * it changes. In this package, AAANotificationProxy overrides the String invoke and
 * AAAProvider_OpenIDProxy overrides Search. Both reach the wrapped provider through the protected
 * field.
 */
package com.norbevia.cm.cam;

import com.norbevia.CAM.AAAException;
import com.norbevia.CAM.AAA_AznRequest_t;
import com.norbevia.cm.server.XMLElement;

public abstract class CMAAAProxyBase implements AAAProvider
{
  /**
   * The field is protected so subclasses call the wrapped provider directly. It is never checked
   * for null, so a null provider fails with NullPointerException on the first call.
   */
  protected AAAProvider aaa;
  
  public CMAAAProxyBase( AAAProvider _aaa )
  {
    aaa = _aaa;
  }
  
  /**
   * Overriding this String overload does not affect the XMLElement overload below, which forwards
   * to the wrapped provider's own XMLElement invoke rather than to this method.
   */
  public String invoke(String authDoc, AAAProvider.Action action)
	  throws AAAException {
	return aaa.invoke(authDoc, action);
  }
  
  public int BulkCheckAccess( String passport, AAA_AznRequest_t[] requests, String namespace )
    throws AAAException
  {
    return aaa.BulkCheckAccess( passport, requests, namespace );
  }

  public int CheckAccess( String passport, byte[] policy, String namespace, String ruleName, String operation )
    throws AAAException
  {
    return aaa.CheckAccess( passport, policy, namespace, ruleName, operation );
  }

  public byte[] CreatePolicy( String name, String passport )
    throws AAAException
  {
    return aaa.CreatePolicy( name, passport );
  }

  public int DeletePolicy( byte[] policy, String passport )
    throws AAAException
  {
    return aaa.DeletePolicy( policy, passport );
  }

  public String DescribePolicy( String passport, byte[] policy, String namespace, String options )
    throws AAAException
  {
    return aaa.DescribePolicy( passport, policy, namespace, options );
  }

  public byte[] DuplicatePolicy( byte[] policy, String passport )
    throws AAAException
  {
    return aaa.DuplicatePolicy( policy, passport );
  }

  public boolean Failed( int phResult )
  {
    return aaa.Failed( phResult );
  }

  public String GetNamespaceList( String passport, String options )
    throws AAAException
  {
    return aaa.GetNamespaceList( passport, options );
  }

  public int Initialize( String name, String config, String options )
    throws AAAException
  {
    return aaa.Initialize( name, config, options );
  }

  public int Reconfigure( String config, String options )
    throws AAAException
  {
    return aaa.Reconfigure( config, options );
  }

  public String Search( String passport, String query )
    throws AAAException
  {
    return aaa.Search( passport, query );
  }

  public boolean Succeeded( int phResult )
  {
    return aaa.Succeeded( phResult );
  }

  public int Terminate( String passport, String options )
    throws AAAException
  {
    return aaa.Terminate( passport, options );
  }

  public byte[] UpdatePolicy( byte[] policy, String passport, String options )
    throws AAAException
  {
    return aaa.UpdatePolicy( policy, passport, options );
  }

  public String invoke(XMLElement headerElement, AAAProvider.Action action)
	throws AAAException {
	return aaa.invoke(headerElement, action);
  }
  /**
   * validate is forwarded untouched, so a subclass that does not override it reports whatever the
   * wrapped provider decides.
   */
  public boolean validate( String passport )
  {
    return aaa.validate( passport );
  }
}
