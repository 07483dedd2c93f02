/*
 * Interface for authentication, authorization and policy calls, implemented by a direct CAM
 * adapter and by proxies that wrap another provider. The nested Action enum names the
 * authentication operation passed to invoke and turns it into notifications.
 */
package com.norbevia.cm.cam;

import com.norbevia.CAM.AAAException;
import com.norbevia.CAM.AAA_AznRequest_t;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationBuilder;
import com.norbevia.cm.notification.NotificationBuilderImpl;
import com.norbevia.cm.notification.NotificationManager;
import com.norbevia.cm.server.XMLElement;

import java.util.List;

public interface AAAProvider 
{
	public enum Action
	{
		LOGON("logon"),
		LOGONAS("logonAs"),
		LOGOFF("logoff"),
		VALIDATE("validate"),
		CREATEUSERACCOUNT("createUserAccount"),
		GENERATECREDENTIAL("generateCredential"),
		GENERATETRUSTEDCREDENTIAL("generateTC"),
		END_SESSION("endSession");
		
		/**
		 * This is the name given to the notification builder, not the constant's own name; for
		 * example, GENERATETRUSTEDCREDENTIAL passes generateTC.
		 */
		private String action;
		Action(String name)
		{
			action = name;
		}
		/**
		 * Sends a notification within the given passport.
		 * @param passportID
		 */
		public void sendNotification(String passportID)
		{
			// A new builder is created on every call. A null list means nothing is queued; any
			// non-null list, even an empty one, goes to the shared NotificationManager instance.
			NotificationBuilder builder = new NotificationBuilderImpl();
			List<Notification> notifications = builder.getAuthenticationNotifications(action, passportID);
			if(notifications != null)
			{
				NotificationManager mgr = NotificationManager.getInstance();
				mgr.addNotifications(notifications);
			}
		}
	};
	
	/**
	 * The two invoke overloads take the authentication request either as serialized text or as a
	 * header element. Both also carry the Action so that wrappers can act on it after the call.
	 */
	String invoke(String authDoc, AAAProvider.Action action) throws AAAException ;

  int BulkCheckAccess( String arg0, AAA_AznRequest_t[] arg1, String arg2 )
      throws AAAException;

  int CheckAccess( String arg0, byte[] arg1, String arg2, String arg3, String arg4 )
      throws AAAException;

  byte[] CreatePolicy( String arg0, String arg1 ) throws AAAException;

  int DeletePolicy( byte[] arg0, String arg1 ) throws AAAException;

  String DescribePolicy( String arg0, byte[] arg1, String arg2, String arg3 )
      throws AAAException;

  byte[] DuplicatePolicy( byte[] arg0, String arg1 ) throws AAAException;

  boolean Failed( int arg0 );

  String GetNamespaceList( String arg0, String arg1 ) throws AAAException;

  int Initialize( String arg0, String arg1, String arg2 ) throws AAAException;

  int Reconfigure( String arg0, String arg1 ) throws AAAException;

  String Search( String arg0, String arg1 ) throws AAAException;

  boolean Succeeded( int arg0 );

  int Terminate( String arg0, String arg1 ) throws AAAException;

  byte[] UpdatePolicy( byte[] arg0, String arg1, String arg2 )
      throws AAAException;

  String invoke(XMLElement headerElement, AAAProvider.Action action) throws AAAException ;

  boolean validate( String arg0 );

}
