/*
 * Upgrade plugin that retires the canUseDirectoryTool secured feature, first copying its policies
 * onto the sibling secured features for data sources, distribution lists and contacts, printers,
 * and users, groups and roles. upgrade reads the feature's searchPath and policies. updatePolicies
 * then queries every securedFeature under the parent path, filters them by capability and sends
 * one update carrying the copied policies, after which delete removes the feature. A null response
 * from ContentManager.ExecuteStaticRequest is treated as a shutdown and aborts the upgrade; a SOAP
 * fault is reported but lets it continue. Success, or any other capability, returns null.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class UpdateCapabilitiesPolicies implements CMUpgradePlugin
{
	/**
	 * Private checked exception carrying a type code, so upgrade can tell a content manager
	 * shutdown apart from ordinary request failures.
	 */
	private class UpdateCapabilitiesPoliciesException extends Exception
	{
		private static final long serialVersionUID = 3380458019139491620L;
		/**
		 * Only type code defined; every throw site in this class uses it.
		 */
		public static final int TYPE_CM_SHUTDOWN = 0;
		
		private int type;
		
		public UpdateCapabilitiesPoliciesException(String message, int type) 
		{
			super(message);
			this.type = type;
		}		
	}

	/**
	 * Capability value that selects the one kind of object this plugin acts on.
	 */
	public static final String canUseDirectoryTool = "canUseDirectoryTool";

	/**
	 * Property name; the local variable of the same name in upgrade shadows it, hence the
	 * class-qualified references.
	 */
	public static final String userCapability = "userCapability";

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {}

    public void terminate() throws Exception {}

    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
    {
    	List<CMUpgradeMessage> errorMessages = new ArrayList<CMUpgradeMessage>();
    	boolean errorOccured = false;
    	boolean cmShutDown = false;
    	
    	String userCapability = CMDataUpgradeUtils.getPropertyValue(data, UpdateCapabilitiesPolicies.userCapability);
    	// The comparison ignores case; every other capability falls straight through to the null
    	// return.
    	if(userCapability != null && userCapability.equalsIgnoreCase(canUseDirectoryTool))
    	{
        	String searchPath = CMDataUpgradeUtils.getPropertyValue(data, "searchPath");
    		String policiesXML = (String) data.getPropertyValue( "policies" );

    		if( searchPath == null )
    		{
    			errorMessages.add(new CMUpgradeMessage("Unable to determine the searchPath for the securedFeature", CMUpgradeConstants.SEVERITY_ERROR));
    			errorOccured = true;
    		}	
    		else
    		{
    			try
    			{
    				if ( policiesXML != null )
    				{
        				// The parent path plus securedFeature addresses all secured features
        				// beside the one being retired. The update runs first so the policies
        				// still exist when the feature is removed; if it throws, delete is
        				// skipped.
        				updatePolicies(searchPath + "/../securedFeature", policiesXML);
    				}	
    				delete(searchPath);
    			}
    			catch(UpdateCapabilitiesPoliciesException e)
    			{
    				errorMessages.add(new CMUpgradeMessage(e.getMessage(), CMUpgradeConstants.SEVERITY_ERROR));
    				errorOccured = true;
    				
    				// A shutdown turns into NOT_UPGRADED with ABORT, stopping the run; any other
    				// failure gives NOT_UPGRADED with CONTINUE.
    				if(e.type == UpdateCapabilitiesPoliciesException.TYPE_CM_SHUTDOWN)
    				{
    					cmShutDown = true;
    				}
    			}
    			catch(Exception e)
    			{
    				errorMessages.add(new CMUpgradeMessage(e.getMessage(), CMUpgradeConstants.SEVERITY_ERROR));
    				errorOccured = true;
    			}
    		}
    		
            // Only failures produce a result object; a successful update and delete fall through
            // to return null.
            if(errorOccured)
            {
            	CMUpgradeResult result = new CMUpgradeResult();
                result.setMessages(errorMessages);
                
                if(cmShutDown)
                {
                	result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_ABORT);
                }
                else
                {
                	result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
                }
                
                result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
                return result;
            }
    	}
        return null;
    }
    
    private void updatePolicies(String searchPath, String policiesXML) throws Exception
    {
    	// One query fetches searchPath, userCapability and policies for every object under the
    	// given path.
    	String query = CMDataUpgradeUtils.buildQuery(searchPath, new String[] {"searchPath", UpdateCapabilitiesPolicies.userCapability, "policies" });
        String response = ContentManager.getInstance().ExecuteStaticRequest(query, false, true);
        // A null response is read as the content manager having shut down, and a SOAP-ENV:Fault
        // substring as a failed request; the same two checks follow each request in this class.
        if(response == null)
        {
    		throw new UpdateCapabilitiesPoliciesException("CM has been shutdown. Abort data upgrade!",  UpdateCapabilitiesPoliciesException.TYPE_CM_SHUTDOWN);
    	}
        if (response.indexOf("<SOAP-ENV:Fault") != -1)
        {
            throw new Exception("Query failed:\n" + response);
        }

        List<String> searchPathes = new ArrayList<String>();

        Iterator securedFeatures = extractSecuredFeaturesElements(response).iterator();
        while ( securedFeatures.hasNext() ) 
        {
            Element curSecuredFeature = (Element) securedFeatures.next();
            
            Element userCapabilityEle = curSecuredFeature.element(UpdateCapabilitiesPolicies.userCapability);
            if(userCapabilityEle != null)
            {
            	Element userCapabilityValueEle = userCapabilityEle.element("value");
            	// Only these four capabilities inherit the directory tool's policies; items
            	// missing the capability value or the search path value are skipped.
            	if(userCapabilityValueEle != null && 
            			(userCapabilityValueEle.getText().equalsIgnoreCase("canUseDataSourcesTool") ||
            			userCapabilityValueEle.getText().equalsIgnoreCase("canUseDistributionListsAndContactsTool") ||
            			userCapabilityValueEle.getText().equalsIgnoreCase("canUsePrintersTool") ||
            			userCapabilityValueEle.getText().equalsIgnoreCase("canUseUsersGroupsAndRolesTool")))
            	{            	            		
	            	Element searchPathEle = curSecuredFeature.element("searchPath");
	            	if(searchPathEle != null)
	            	{
	            		Element searchPathValueEle = searchPathEle.element("value");
	            		if(searchPathValueEle != null)
	            		{
	            			searchPathes.add(searchPathValueEle.getText());
	            		}	            		
	            	}
            	}
            }
        }
        
        // The update is sent even when no feature matched, as an array of size zero.
        String updateRequest = buildUpdateSecuredFeaturePolicies(searchPathes, policiesXML);
        response = ContentManager.getInstance().ExecuteStaticRequest(updateRequest, false, true);
        if(response == null)
        {
    		throw new UpdateCapabilitiesPoliciesException("CM has been shutdown. Abort data upgrade!",  UpdateCapabilitiesPoliciesException.TYPE_CM_SHUTDOWN);
    	}
        if (response.indexOf("<SOAP-ENV:Fault") != -1)
        {
            throw new Exception("Query failed:\n" + response);
        }
    }
    
    private void delete(String searchPath) throws Exception
    {
    	String deleteRequest = CMDataUpgradeUtils.buildDelete(searchPath, false);
    	String response = ContentManager.getInstance().ExecuteStaticRequest(deleteRequest, false, true);
    	if(response == null)
        {
    		throw new UpdateCapabilitiesPoliciesException("CM has been shutdown. Abort data upgrade!",  UpdateCapabilitiesPoliciesException.TYPE_CM_SHUTDOWN);
    	}
        if (response.indexOf("<SOAP-ENV:Fault") != -1)
        {
            throw new Exception("Delete failed:\n" + response);
        }
    }   
    
    /**
     * Walks root, Body, queryResponse and queryResult down to their item children; any missing
     * step surfaces as a NullPointerException, rethrown as a plain Exception.
     */
    private List extractSecuredFeaturesElements(String response) throws Exception
    {
    	List result = null;
    	SAXReader reader = new SAXReader();
    	// do not resolve external entities
    	try
    	{
    		// External entities are disabled before parsing the response; an unsupported feature
    		// is ignored.
    		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	}
    	catch (SAXException ignore) {}
        Document responseDoc;
        try
        {
            responseDoc = reader.read(new StringReader(response));
        }
        catch (DocumentException e1)
        {
            throw new Exception("Query response is not valid XML");
        }
        try
        {
            Element soapBodyEle = responseDoc.getRootElement().element("Body");
            Element queryResponseEle = soapBodyEle.element("queryResponse");
            Element queryResultEle = queryResponseEle.element("queryResult");
            result = queryResultEle.elements("item");
        }
        catch (NullPointerException e)
        {
            throw new Exception("Query response does not contain item elements");
        }
        return result;
    }
    
    /**
     * Builds one cm:update request holding a securedFeature item per search path, each carrying
     * the same policies XML verbatim after its escaped searchPath; two paths give arrayType
     * cm:baseClass[2] and two item blocks.
     */
    private String buildUpdateSecuredFeaturePolicies( List<String> searchPathes , String policiesXML)
	{
		StringBuffer gather = new StringBuffer();
		
		gather.append("<cm:update xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
					  "	<objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[" + searchPathes.size() + "]\">\n");		
		for ( int i = 0; i < searchPathes.size(); i++)
		{
			gather.append("		<item xsi:type=\"cm:securedFeature\">\n" +
                    	  "			<searchPath xsi:type=\"cm:stringProp\">\n" +
						  "				<value xsi:type=\"xsi:string\">" + escapeXml(searchPathes.get(i)) + "</value>\n" +
						  "			</searchPath>\n" +
						  "			" + policiesXML + "\n");
                  
			gather.append("		</item>\n");
                                              
		}

		gather.append("	</objects>\n" +
					  "</cm:update>");

		return gather.toString();
	}

    // escapes text placed inside an XML element
    private static String escapeXml(String text)
    {
    	// A null text passes through as null, which string concatenation in the caller renders as
    	// the word null.
    	if (text == null)
    	{
    		return null;
    	}
    	// The ampersand is replaced first so the ampersands introduced by the later replacements
    	// are not escaped twice: a&b<c becomes a&amp;b&lt;c. Quotes stay unchanged because the
    	// text only goes inside an element.
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
