/*
 * Adapts an AAA_Interface to AAAProvider by forwarding each call with its arguments unchanged,
 * apart from three methods. Both invoke overloads end in Authenticate and ignore the Action; the
 * XMLElement form first serializes the header with the execution context's additional CAM
 * information. validate is answered through a bulk access check and depends on a server setting.
 */
package com.norbevia.cm.cam;

import com.norbevia.CAM.AAAException;
import com.norbevia.CAM.AAA_AznRequest_t;
import com.norbevia.CAM.AAA_Interface;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;

public class AAAProvider_CAM implements AAAProvider
{
  /**
   * The underlying CAM interface that every method reaches; it is set once by the constructor and
   * never replaced.
   */
  private AAA_Interface cam;
  
  public AAAProvider_CAM(AAA_Interface cam)
  {
    this.cam = cam;
  }
  
public String invoke(String document, AAAProvider.Action action)
	throws AAAException {
	// The Action is not used here; AAANotificationProxy, which wraps a provider, is what sends
	// notifications for it.
	return cam.Authenticate(document);
}
public int BulkCheckAccess( String arg0, AAA_AznRequest_t[] arg1, String arg2 )
      throws AAAException
  {
    return cam.BulkCheckAccess( arg0, arg1, arg2 );
  }

  public int CheckAccess( String arg0, byte[] arg1, String arg2, String arg3, String arg4 )
      throws AAAException
  {
    return cam.CheckAccess( arg0, arg1, arg2, arg3, arg4 );
  }

  public byte[] CreatePolicy( String arg0, String arg1 ) throws AAAException
  {
    return cam.CreatePolicy( arg0, arg1 );
  }

  public int DeletePolicy( byte[] arg0, String arg1 ) throws AAAException
  {
    return cam.DeletePolicy( arg0, arg1 );
  }

  public String DescribePolicy( String arg0, byte[] arg1, String arg2, String arg3 )
      throws AAAException
  {
    return cam.DescribePolicy( arg0, arg1, arg2, arg3 );
  }

  public byte[] DuplicatePolicy( byte[] arg0, String arg1 ) throws AAAException
  {
    return cam.DuplicatePolicy( arg0, arg1 );
  }

  public boolean Failed( int arg0 )
  {
    return cam.Failed( arg0 );
  }

  public String GetNamespaceList( String arg0, String arg1 )
      throws AAAException
  {
    return cam.GetNamespaceList( arg0, arg1 );
  }

  public int Initialize( String arg0, String arg1, String arg2 )
      throws AAAException
  {
    return cam.Initialize( arg0, arg1, arg2 );
  }

  public int Reconfigure( String arg0, String arg1 )
      throws AAAException
  {
    return cam.Reconfigure( arg0, arg1 );
  }

  public String Search( String arg0, String arg1 ) throws AAAException
  {
    return cam.Search( arg0, arg1 );
  }

  public boolean Succeeded( int arg0 )
  {
    return cam.Succeeded( arg0 );
  }

  public int Terminate( String arg0, String arg1 ) throws AAAException
  {
    return cam.Terminate( arg0, arg1 );
  }

  public byte[] UpdatePolicy( byte[] arg0, String arg1, String arg2 )
      throws AAAException
  {
    return cam.UpdatePolicy( arg0, arg1, arg2 );
  }

  public boolean validate( String arg0 )
  {
	// With fast validation turned off in AdvancedSettings, every passport is reported invalid
	// without contacting CAM.
	if(!AdvancedSettings.USE_CAM_FAST_VALIDATE)
	{
	   return false;
	}
	// an empty bulk access check succeeds only for a valid passport
	try
    {
      // This passes a null namespace and a zero-length request array. The returned status is
      // ignored, so only a thrown AAAException marks the passport invalid.
      cam.BulkCheckAccess( arg0, new AAA_AznRequest_t[0], null );
      return true;
    }
    catch ( AAAException e )
    {     
      return false;
    }
  }
  public String invoke(XMLElement headerElement, AAAProvider.Action action) throws AAAException {
	  
	// the tracking element is passed along with the header
	String sHeader = headerElement.makeXML("\t", true, true, true, true, CMExecutionContext.get().getCAMAdditionalInfo(), 
			headerElement.getOptionalChildWithName("tracking"));
	
	// Delegates to this class's own String overload, so a proxy wrapping this adapter sees one
	// call, not two.
	return invoke(sHeader, action);
  }
}
