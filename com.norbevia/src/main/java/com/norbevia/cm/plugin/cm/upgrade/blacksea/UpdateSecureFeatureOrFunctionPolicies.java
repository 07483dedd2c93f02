/*
 * Upgrades the stored access policies of a user-capability object so that they grant traverse and
 * execute to the Express Authors group and, for the viewer capabilities, to the Readers group.
 * upgrade resets the per-call fields, then actionRequired maps the capability name to one of the
 * ACTION_ codes and sets updateReaders_. Deployment data goes through deploymentUpdate; other data
 * goes to contentStoreUpgrade only when the action and the acquired flag match.
 * contentStoreUpgrade edits the object's own policy XML, while copyFromParentUpgrade queries the
 * parent's policies and rebuilds the XML text around them. Both return the new text under the key
 * policies.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpdateSecureFeatureOrFunctionPolicies implements CMUpgradePlugin {
	public UpdateSecureFeatureOrFunctionPolicies() {}

	/**
	 * Set by actionRequired for the four viewer capabilities; it decides whether Readers policies
	 * are kept and added or stripped out.
	 */
	private boolean updateReaders_ ;
	/**
	 * Scratch flags of contentStoreUpgrade, reset at its start; each becomes true once a policy
	 * whose search path contains that group name survives the scan.
	 */
	private boolean foundExpressAuthors_ ;
	private boolean foundReaders_ ;
	private boolean areAcquired_ ;
	private boolean fromDeployment_ ;
	/**
	 * Permissions granted to each group added by contentStoreUpgrade; the same two names are
	 * written into the literal XML of copyFromParentUpgrade.
	 */
	private String[] userPermissionsTX_ ;

	/**
	 * Created in initialize, so initialize must run before upgrade; it is cleared on each upgrade
	 * call and given to the result only when a CMException is caught.
	 */
	private List<CMUpgradeMessage> errorMessages_ ;
	private String objectSearchPath_ ;
	private String parentSearchPath_ ;
	private CMUpgradeResult result_ ;
	/**
	 * Holds one of the ACTION_ codes below, chosen by actionRequired; ACTION_NOACTION is only the
	 * reset value.
	 */
	private int action_ ;

	private final static int ACTION_NOACTION = 0 ;
	private final static int ACTION_UNCONDITIONALUPDATE = 1 ;
	private final static int ACTION_CONDITIONALUPDATE = 2 ;
	private final static int ACTION_COPYFROMPARENT = 3 ;

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
	    userPermissionsTX_ = new String[]{"traverse","execute"} ;
	    errorMessages_ = new ArrayList<CMUpgradeMessage>() ;
	}

	public void terminate() throws Exception {
	}

	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {

		if(data == null) {
			return null;
		}
		fromDeployment_ = false ;
		result_ = new CMUpgradeResult() ;
		action_ = ACTION_NOACTION ;
		updateReaders_ = false ;
		foundExpressAuthors_ = false ;
		foundReaders_ = false ;
		areAcquired_ = false ;
		objectSearchPath_ = null ;
		parentSearchPath_ = null ;
		// All per-call state lives in fields, so every field is reset here before any work, or
		// values from the previous object would leak into this one.
		if( !errorMessages_.isEmpty() )
			errorMessages_.clear() ;

		try {
			if( ! actionRequired(data) )
				return null ;
			
		    result_ = new CMUpgradeResult(); 
		    objectSearchPath_ = CMDataUpgradeUtils.getSearchPath(data) ;
			fromDeployment_ = CMDataUpgradeUtils.getIsFromDeployment(data) ;
			if( fromDeployment_ ) {
				return deploymentUpdate(data,result_)  ; 
			}
			else {
				areAcquired_ = CMDataUpgradeUtils.getAreAcquired(data) ;
				// Outside deployment, an unconditional update always runs, a conditional one only
				// when the policies are not acquired, and copy-from-parent only when they are
				// acquired, in which case the object's own policies are edited like the other two.
				// Any other combination falls through to return null.
				if( (action_ == ACTION_UNCONDITIONALUPDATE) ||
					(!areAcquired_ && action_ == ACTION_CONDITIONALUPDATE) || 
					(areAcquired_ && action_ == ACTION_COPYFROMPARENT) ) {		
					return contentStoreUpgrade(data,result_)  ;
				}
			}
		}
		catch (CMException cme) {
			// Query failures from copyFromParentUpgrade arrive here as CMException; the object is
			// reported as not upgraded and the next action is still continue.
			errorMessages_.add( new CMUpgradeMessage( cme.getMessage(), CMUpgradeConstants.SEVERITY_ERROR ) );
			result_.setMessages(errorMessages_);
		    result_.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		    result_.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		    return result_ ;
		}
		
		return null; 		 
	}

	/**
	 * Reads the single capability name from the userCapability XML property and classifies it;
	 * returns false, leaving action_ as ACTION_NOACTION, when the property is null or empty, the
	 * parsed element is null, it has no value, or it names any other capability.
	 */
	private boolean actionRequired(CMUpgradeData data) throws Exception {
		String userCapabilityXMLString = (String) data.getPropertyValue("userCapability");
		if (userCapabilityXMLString == null || userCapabilityXMLString.length() == 0)
			return false ;

		XMLElement userCapabilityRootXML = CMXMLUtils.convertXMLString2XMLElement( userCapabilityXMLString );
		if( userCapabilityRootXML == null )
			return false ;
				
		String userCapability = userCapabilityRootXML.getOptionalValueFromChildWithNameWithinChildWithName("userCapability",
																										  "value");
		if( userCapability == null )  // just in case
			return false ;
		
		// these impact the readers policy
		if((userCapability.equalsIgnoreCase("canUseNorbeviaViewer")) ||
		   (userCapability.equalsIgnoreCase("canUseNorbeviaViewerContextMenu")) || 
		   (userCapability.equalsIgnoreCase("canUseNorbeviaViewerSelection")) ||
		   (userCapability.equalsIgnoreCase("canUseNorbeviaViewerToolbar"))) {
			// Not an early return, because canUseNorbeviaViewer also falls into the unconditional
			// group below; the flag must be set before that return.
			updateReaders_ = true ;
		}
		
		// these require an unconditional update
		if((userCapability.equalsIgnoreCase("canUseNorbeviaViewer")) ||
		   (userCapability.equalsIgnoreCase("canUseConditionalSubscriptions")) || 
		   (userCapability.equalsIgnoreCase("canUseReportStudio")) ||
		   (userCapability.equalsIgnoreCase("canUseScheduling"))) {
			// The first matching group wins; canUseNorbeviaViewer reaches here with updateReaders_
			// already true.
			action_ = ACTION_UNCONDITIONALUPDATE ;
			return true ;
		}
				
		// these require a parent copy when in content store
		if((userCapability.equalsIgnoreCase("canUseNorbeviaViewerRunWithOptions")) ||
		   (userCapability.equalsIgnoreCase("canUseBursting")) || 
		   (userCapability.equalsIgnoreCase("canUseUserDefinedSQL")) ||
		   (userCapability.equalsIgnoreCase("canUseHTML"))) {
			action_ = ACTION_COPYFROMPARENT ;
			return true ;
		}
		
		// the rest require a conditional Update
		if((userCapability.equalsIgnoreCase("canUseNorbeviaViewerContextMenu")) ||
		   (userCapability.equalsIgnoreCase("canUseNorbeviaViewerSelection")) || 
		   (userCapability.equalsIgnoreCase("canUseNorbeviaViewerToolbar")) ||
		   (userCapability.equalsIgnoreCase("canUseReportStudioFileManagement"))) {
			// The three viewer names in this group arrive with updateReaders_ set, so for example
			// canUseNorbeviaViewerToolbar gives a conditional update that also adds a Readers
			// policy.
			action_ = ACTION_CONDITIONALUPDATE ;
			return true ;
		}
			
		return false ;
	}
	
	/**
	 * With no policies of its own, the object takes its parent's policies, but only for
	 * copy-from-parent and unconditional actions; with its own policies, every action except
	 * copy-from-parent edits them in place. The result_ parameter hides the field of the same
	 * name, but both refer to the object that upgrade created.
	 */
	private CMUpgradeResult deploymentUpdate(CMUpgradeData data, CMUpgradeResult result_)
											   throws Exception {
		
		String policiesXMLString = (String) data.getPropertyValue("policies");
		if( policiesXMLString == null ) {
			// no policies of its own - take them from the parent
			CMStoreXPath objectSearchXPath = new CMStoreXPath(objectSearchPath_) ;
			// The parent path is kept in a field because copyFromParentUpgrade reads it from
			// there.
			CMStoreXPath parentSearchXPath = (CMStoreXPath) objectSearchXPath.getParent() ;
			parentSearchPath_ = parentSearchXPath.toString() ;
			if ( action_ == ACTION_COPYFROMPARENT || action_ == ACTION_UNCONDITIONALUPDATE  ) {
				return copyFromParentUpgrade(data, result_) ;						
			}
		}
		else {
			if( action_ != ACTION_COPYFROMPARENT )
				return contentStoreUpgrade(data,result_) ;
		}
		return null ;
	}	


	/**
	 * Scans the policy items in the policies property and removes Readers items unless
	 * updateReaders_ is set. It then appends Express Authors and, when updateReaders_ is set,
	 * Readers items granting traverse and execute where they are missing.
	 */
	private CMUpgradeResult contentStoreUpgrade(CMUpgradeData data, CMUpgradeResult result_)
	   													 throws Exception {		
		
		foundReaders_ = false ;
		foundExpressAuthors_ = false ;
				
		String policiesXMLString = (String) data.getPropertyValue("policies");	
		XMLElement policiesRootXML = CMXMLUtils
										.convertXMLString2XMLElement(policiesXMLString);	
		if( policiesRootXML == null )
			return null ;
		
		// Takes the first child of the root as the policy element that holds a value array of
		// policy items.
		XMLElement elPolicies = policiesRootXML.getChild(0);	// policy
		if (elPolicies == null) {
			return null;
		}
		XMLElement elPolicyArray = elPolicies.getChildWithName("value"); // array
		if ((elPolicyArray == null) || (elPolicyArray.children_ == null))
			return null ;
		
		// look for the express authors & readers policies
			
		for(int i = 0; i < elPolicyArray.children_.size (); i++) {
			XMLElement policy = elPolicyArray.children_.get(i);
			if( (policy != null) && (policy.children_ != null) ) {

				XMLElement elSecurityObj = policy.getChildWithName("securityObject");
				String searchPath = elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath",
																				  "value");
				if( searchPath == null )
					continue ;

				// Matching is by substring of the search path, so any path that contains Express
				// Authors or Readers counts.
				if( searchPath.indexOf("Express Authors") != -1 )
				   foundExpressAuthors_ = true ;
				else if( searchPath.indexOf("Readers") != -1 ) {
					foundReaders_ = true ;
					if( !updateReaders_ ) {
						// Decrementing i after the removal makes the loop revisit the index that
						// now holds the next item; without it, that item would be skipped.
						elPolicyArray.children_.remove(i--) ;  // let it default to read
						foundReaders_ = false ;
					}
				}
			}  
		}
		
			
		if( ! foundExpressAuthors_ ) {
			CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray,"CAMID(\":Express Authors\")",userPermissionsTX_);
		}	
		if( ! foundReaders_ && updateReaders_ ) {
			CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray,"CAMID(\":Readers\")",userPermissionsTX_);
		}
						
		// The flags still hold their state from before the appends, so null means both groups were
		// present and updateReaders_ was true. For example, a Readers item with updateReaders_
		// false is removed, foundReaders_ is cleared, and the edited XML is written back.
		if( foundReaders_ && foundExpressAuthors_ ) // nothing to do
			return null ;

		// Serialises the policy element, which contains the edited array; if this returns null,
		// the result is still marked upgraded but carries no data.
		String newPoliciesXMLString = elPolicies.makeXML(null,true,false,false);
		if (newPoliciesXMLString != null) {
			HashMap<String, String> upgradedData = new HashMap<String, String>();
			upgradedData.put("policies", newPoliciesXMLString);
			result_.setData(upgradedData);
		}

		result_.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		result_.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		return result_;
	}
	
	/**
	 * Rebuilds the policies XML text from the parent's policy items, applying the same Readers and
	 * Express Authors rules as contentStoreUpgrade.
	 */
	private CMUpgradeResult copyFromParentUpgrade(CMUpgradeData data, CMUpgradeResult result_)
	   													 throws Exception {	
	
		String query = CMDataUpgradeUtils.buildQuery(parentSearchPath_,new String[]{"searchPath","policies"});

		String response = ContentManager.getInstance().ExecuteStaticRequest(query, false, true);
		// A null response or any SOAP fault text becomes a CMException, which upgrade turns into a
		// not-upgraded result.
		if( response == null || response.indexOf("<SOAP-ENV:Fault") != -1 ) 
			throw new CMException("Query failed:\n" + response);
		
		List<String> policiesList = CMDataUpgradeUtils.extractPoliciesFromResponseXML(response);
		StringBuffer policyBuffer = new StringBuffer() ;
		boolean foundReaders = false ;
		boolean foundExpressAuthors = false ;
		int count ;
		int dropped = 0 ;
		// A policy string is checked for Readers first, so a string counted as Readers is never
		// also counted as Express Authors.
		for(count = 0 ; count < policiesList.size(); count++) {
			String temp = policiesList.get(count) ;
			if( temp.indexOf("Readers") != -1 ) {
				if( updateReaders_ ) {
					foundReaders = true ;
					policyBuffer.append(temp) ;
				}
				else
					dropped++ ;
			}
			else {
				if( temp.indexOf("Express Authors") != -1 ) {
					foundExpressAuthors = true ;
				}
				policyBuffer.append(temp) ;
			}
		}
		
		// count now equals the number of items copied into the buffer, and each item appended
		// below adds one. For example, 3 parent policies with one Readers item dropped and no
		// Express Authors item give 3 - 1 + 1 = 3.
		count -= dropped ;
		if( ! foundExpressAuthors ) {
			// The hand-written item grants traverse and execute, and its permission[2] array type
			// matches those two items.
			policyBuffer.append(
					"                <item xsi:type=\"bus:policy\">\n" +
		       		"                     <securityObject xsi:type=\"bus:nil\">\n" +
		       		"                        <searchPath xsi:type=\"bus:stringProp\">\n" +
					"                          <!-- Express Authors T X -->\n" +
					"                            \t<value xsi:type=\"xsd:string\" xml:space=\"preserve\">CAMID(&quot;:Express Authors&quot;)</value>\n" +      
					"                        </searchPath>\n" +
					"                    </securityObject>\n" +
					"                    <permissions xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:permission[2]\">\n" +
					"                    <item xsi:type=\"bus:permission\">\n" +
					"                       \t<name xsi:type=\"xsd:string\">traverse</name>\n" +
					"                       \t<access xsi:type=\"bus:accessEnum\">grant</access>\n" +
					"                   </item>\n" +
					"                   <item xsi:type=\"bus:permission\">\n" +
					"                       \t<name xsi:type=\"xsd:string\">execute</name>\n" +
					"                       \t<access xsi:type=\"bus:accessEnum\">grant</access>\n" +
					"                   </item>\n" +
					"                   </permissions>\n" +
					"             </item>\n") ;
					count++ ;
		}
		if( updateReaders_ && !foundReaders ) {
			policyBuffer.append(
					"                   <item xsi:type=\"bus:policy\">\n" +
					"                     <securityObject xsi:type=\"bus:nil\">\n" +
					"                        <searchPath xsi:type=\"bus:stringProp\">\n" +
					"                          <!-- Readers T X -->\n" +
					"                            \t<value xsi:type=\"xsd:string\" xml:space=\"preserve\">CAMID(&quot;:Readers&quot;)</value>\n" +  
					"                       \t</searchPath>\n" +
					"                   </securityObject>\n" +
		       		"                   <permissions xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:permission[2]\">\n" +
					"                   <item xsi:type=\"bus:permission\">\n" +
					"                       \t<name xsi:type=\"xsd:string\">traverse</name>\n" +
					"                       \t<access xsi:type=\"bus:accessEnum\">grant</access>\n" +
					"                   </item>\n" +
					"                   <item xsi:type=\"bus:permission\">\n" +
					"                       \t<name xsi:type=\"xsd:string\">execute</name>\n" +
				    "                       \t<access xsi:type=\"bus:accessEnum\">grant</access>\n" +
					"                   </item>\n" +
					"                   </permissions>\n" +
					"             </item>\n") ;			
			count++ ;
		}
		
		// Closes the value and policies elements, which nothing in the buffer opens.
		policyBuffer.append(
				"                   </value>\n" +
				"               </policies>\n");
	
		// The head is built from count, which is why count is kept equal to the number of items in
		// the buffer.
		String newPolicies = CMDataUpgradeUtils.getPoliciesHead(count) + policyBuffer.toString() ;
		
		HashMap<String, String> upgradedData = new HashMap<String, String>();
		upgradedData.put("policies", newPolicies);
			
		result_.setData(upgradedData);
		result_.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		result_.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		return result_;		
	}
}
