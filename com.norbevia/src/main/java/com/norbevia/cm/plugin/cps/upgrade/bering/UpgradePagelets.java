/*
 * Upgrade plugin that updates pagelet policies for a user capability by sending a request to
 * Content Manager, not by returning rewritten data. upgrade reads the capability value and the raw
 * policies XML, and lets UpdateAdminConsolePageletPolicy build a command. It then executes that
 * command, and the result status depends only on the response.
 */
package com.norbevia.cm.plugin.cps.upgrade.bering;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;

public class UpgradePagelets implements CMUpgradePlugin
{
	/**
	 * no initialization required
	 */
	public void initialize( CMPluginDescriptor desc, ICCLConfiguration config ) throws Exception
	{
	}

	/**
	 * no termination required
	 */
	public void terminate() throws Exception
	{
	}

	/**
	 * Updates the pagelet policies for the user capability and sends the resulting request to Content Manager.
	 */
	public CMUpgradeResult upgrade( CMUpgradeData upgradeData ) throws Exception
	{
		if ( upgradeData == null )
		{
			return null;
		}

		String errorMessage = null;
		boolean abortUpgrade = false;

		try
		{
			String capability = getPropertyValue( upgradeData, "userCapability" );
			// Unlike the capability, policies is passed on as the raw property XML without
			// extracting its value child.
			String policiesXML = ( String ) upgradeData.getPropertyValue( "policies" );
			
			if ( ( capability == null ) || 
				   policiesXML == null || policiesXML.length() <= 0 )
			{
				// Missing input returns null instead of a result, as does a null command below.
				return null;
			}

			UpdateAdminConsolePageletPolicy upgradePagelet = new UpdateAdminConsolePageletPolicy( 
				capability, policiesXML);
			// Called before getCommand, which then supplies the request text; a null command ends
			// the upgrade with no result.
			upgradePagelet.execute();
		
			// generate the soap request
			String command = upgradePagelet.getCommand();
			if( command == null )
				return null;

			String response = ContentManager.getInstance().ExecuteStaticRequest( command, false, true );
			// A null response is treated as the server having shut down. The result is not
			// upgraded, and this is the only case where the next action is abort.
			if ( response == null )
			{
				abortUpgrade = true;
				
				errorMessage = "CM has been shutdown. Abort data upgrade!";
			}
			else if ( response.indexOf( "<SOAP-ENV:Fault" ) != -1 )
			{
				// A SOAP fault anywhere in the response makes the whole response text the error
				// message, with status not upgraded and next action continue.
				errorMessage = response;
			}
		}
		catch ( Exception e )
		{
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		CMUpgradeResult upgradeResult = new CMUpgradeResult();
		if ( errorMessage != null )
		{
			upgradeResult.setMessage( errorMessage );
			upgradeResult.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED );
		}
		else
		{
			upgradeResult.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED );
		}
		
		if ( abortUpgrade )
		{
			upgradeResult.setNextAction( CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_ABORT );
		}
		else
		{
			upgradeResult.setNextAction( CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE );
		}
		
		return upgradeResult;
	}
	
	private String getPropertyValue( CMUpgradeData upgradeData, String propName ) throws Exception
	{
		String propXML = ( String ) upgradeData.getPropertyValue( propName );
		if ( ( propXML != null ) &&
		     ( propXML.length() > 0 ) )
		{
			XMLDocParser parser = new XMLDocParser();
			XMLElement propEl = parser.readXMLFragment( propXML ).getRootXMLElement().getChildWithName( propName );
			XMLElement propValueEl = propEl.getOptionalChildWithName( "value" );
			if ( propValueEl != null )
			{
				return propValueEl.value_;
			}
		}

		return null;
	}
	
}
