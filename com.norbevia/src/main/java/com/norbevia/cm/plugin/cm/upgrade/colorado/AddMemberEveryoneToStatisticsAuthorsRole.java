/*
 * Sends one CM update that adds the ::Everyone account to the Statistics Authors role, but only
 * when the incoming data is null or has no members property. The ContentManager used is either set
 * through setCM or fetched on first use. The response text then decides between an upgraded and a
 * not-upgraded result, and both carry next action continue.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.util.CMDataUpgradeUtils;

/**
 * Class to add ::Everyone as a member to the Statistics Authors role
 */
public class AddMemberEveryoneToStatisticsAuthorsRole implements CMUpgradePlugin  {

	private static final String CAMID_STATISTICS_AUTHORS = "CAMID(\":Statistics Authors\")";
	/**
	 * Stays null until the first upgrade call or a setCM call; once set it is reused, so an
	 * instance passed to setCM replaces the server instance for later upgrades.
	 */
	private ContentManager ContentManagerInstance_ = null;
	protected static final String UPGRADE_HAS_BEEN_ABORTED = "CM has been shutdown. Data upgrade has been aborted.";
	protected static final String REQUEST_FAILED = "Request failed:\n";
	
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{	
		// When members are already present the update is skipped and null is returned.
		if ( data == null  || data.getPropertyValue("members") == null )
		{
	
			// build the CM update to update the role
			String updateString = getUpdateString();
			
			if (ContentManagerInstance_ == null)
			{
				ContentManagerInstance_ = ContentManager.getInstance();
			}
			
			String response = ContentManagerInstance_.ExecuteStaticRequest(updateString, false, true );
			// A null response is reported as CM having been shut down; a response containing a
			// SOAP fault is copied whole into the error message.
			if ( response == null )
			{
				return createErrorUpgradeResult(UPGRADE_HAS_BEEN_ABORTED); 
			}
			else if ( response.indexOf("<SOAP-ENV:Fault") != -1 )
			{
				return createErrorUpgradeResult(REQUEST_FAILED + response);
			}
			
			CMUpgradeResult result = new CMUpgradeResult();
			result.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED );
			result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
			
			return result;
		}

		return null;
	}

	protected String getUpdateString()
	{
		return CMDataUpgradeUtils.buildUpdate( CAMID_STATISTICS_AUTHORS, 
				                                  "role", 
						                          new String[] { getEveryoneMember() } );
	}

	/**
	 * Error results carry next action continue, the same as the success path.
	 */
	private CMUpgradeResult createErrorUpgradeResult(String errorMessage)
	{
		CMUpgradeResult result = new CMUpgradeResult();
		result.setMessage(errorMessage);
		result.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED );
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

		return result;
	}

	private String getEveryoneMember()
	{
		// The members value is a one-element array holding a single account item whose search path
		// is ::Everyone.
		return "<members xsi:type=\"cm:baseClassArrayProp\"><value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[1]\"><item xsi:type=\"cm:account\"><searchPath xsi:type=\"cm:stringProp\"><value xsi:type=\"xsd:string\" xml:space=\"preserve\">CAMID(\"::Everyone\")</value></searchPath></item></value></members>";
	}

	@Override
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
	}

	@Override
	public void terminate() throws Exception {
	}

	protected void setCM(ContentManager mockCM)
	{
		ContentManagerInstance_ = mockCM;
	}

}
