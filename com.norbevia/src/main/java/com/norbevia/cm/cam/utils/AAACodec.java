/*
 * Converts capability policy XML between the userCapabilityPolicies property form and the policies
 * form passed to AAA. encode parses the property and renames its first child to policies. It then
 * rebuilds each policy's securityObject and permissions from the string templates below. decode
 * parses the reply and relabels element names and xsi types in place before serialising it again.
 * Both return null for null input or missing structure, and both log a CMException and return null
 * instead of throwing.
 */
package com.norbevia.cm.cam.utils;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.Iterator;

/**
 * Encodes and decodes terminology between AAA XML and the XML format used
 * for the Bus interface
 */
public class AAACodec
{
	/*
	 * Converts the capability policies to a format that can be passed to AAA
	 */
	public static String encode(String propValue) 
	{
		if ( null == propValue )
		{
			return null;
		}
		
		try {

			/**** Step 1: make sure the value is a userCapabilityPolicies property ****/

			int userCapabilityPoliciesIndex = propValue.indexOf(userCapabilityPoliciesString);
			// The search string ends with a space, so the value must contain
			// "userCapabilityPolicies " with that space, as in an opening tag followed by
			// attributes; otherwise encode returns null.
			if ( userCapabilityPoliciesIndex == -1 )
			{
				return null;
			}

			/**** Step 2: pass the string version to an XMLElement format ****/
			
			XMLElement userCapabilityPoliciesRootXML = CMXMLUtils.convertXMLString2XMLElement(propValue);
			if ( userCapabilityPoliciesRootXML == null )
			{
				return null;
			}
			// Only the root's first child is converted, and it must hold a value element whose
			// children are the individual policies.
			XMLElement userCapabilityPolicyEl = userCapabilityPoliciesRootXML.getChild(0);
			if ( null ==userCapabilityPolicyEl )
			{
				return null;
			}

			XMLElement elPolicyArray = userCapabilityPolicyEl.getChildWithName("value");
			if ( null == elPolicyArray.children_ )
			{
				return null;
			}

			/**** Step 3: convert the format ****/
			userCapabilityPolicyEl.name_ = "policies";
			StringBuffer policiesArray = new StringBuffer();
			// Renaming the element and dropping its children before serialising leaves an empty
			// element that keeps the original attributes.
			userCapabilityPolicyEl.deleteChildren();
			policiesArray.append(userCapabilityPolicyEl.makeXML(null, true, true));
			
			//get rid of the last "/"
			int index = policiesArray.lastIndexOf("/");
			policiesArray.deleteCharAt(index);
			
			// The declared array size is the number of children under value; for example, two
			// policies give cm:policy[2].
			policiesArray.append("<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:policy["
					+ elPolicyArray.children_.size() + "]\">\n");
			Iterator<XMLElement> it1 = elPolicyArray.children_.iterator();
			while ( it1.hasNext() )
			{
				XMLElement policy = it1.next();
				// A policy with no children ends the loop, and no later policies are written.
				if ( null == policy.children_ )
				{
					break;
				}
				
				XMLElement elSecurityObj = policy.getChildWithName("securityObject");
	
				policiesArray.append(itemPolicyStart);
				// The securityObject element is copied into the item as its own XML.
				policiesArray.append(elSecurityObj.makeXML(null, true, false));
				XMLElement elPermissionsArray = policy.getChildWithName("permissions");
				// A policy whose permissions element has no children makes the whole encode return
				// null.
				if ( null == elPermissionsArray.children_ )
				{
					return null;
				}
				
				Iterator<XMLElement> it2 = elPermissionsArray.children_.iterator();
				policiesArray.append(PermissionsStart+elPermissionsArray.children_.size());
				policiesArray.append(PermissionsStartEnd);
				while ( it2.hasNext() )
				{
					XMLElement permission = it2.next();
					// A permission with no children stops the inner loop, which skips the rest of
					// that policy's permissions.
					if ( null == permission.children_ )
					{
						break;
					}
	
					policiesArray.append(permissionStart);
					// The userCapability child is written out as the permission's name element,
					// next to its access value.
					String permissionName = permission.getOptionalChildValueWithName(userCapabilityString);
					String permissionAccess = permission.getOptionalChildValueWithName("access");
					policiesArray.append(permissionNameStart);
					policiesArray.append(permissionName);
					policiesArray.append(permissionNameEndAccessStart);
					policiesArray.append(permissionAccess);
					policiesArray.append(permissionAccessEnd);
	
				}
				// itemPolicyTail closes both the permissions array and the policy item.
				policiesArray.append(itemPolicyTail);
	
			}
			policiesArray.append(policyTail);

			return policiesArray.toString();

		} catch (CMException e1) {
			CMIndications.logException(e1);
			return null;
		}
						
	}

	/**
	 * Works in the opposite direction to encode by editing the parsed tree in place. The root
	 * becomes userCapabilityPolicies, the value element and each of its items get the
	 * userCapabilityPolicy type, and each permission item gets userCapabilityPermission. Each name
	 * child becomes userCapability.
	 */
	public static String decode(String propValue) {

		String sCapabilityPolicies = null;
		XMLElement policiesElem = null;

		if (null != propValue) {

			try {

				XMLDocParser parser = new XMLDocParser();
				XMLDoc xmlDoc = null;

				try 
				{
					xmlDoc = parser.readXML(propValue);
				} 
				catch (Exception ex) 
				{
					// A parse failure becomes a CMException carrying the input string; the outer
					// catch logs it, so decode returns null.
					throw new CMException(ex, "cmFailedToParseXMLString",
							new CMException.Parm[]{new CMException.Parm("String", propValue)});
				}

				policiesElem = xmlDoc.getRootXMLElement();
				convertPoliciesElement(policiesElem);

				XMLElement valueElem = policiesElem.getOptionalChildWithName("value");
				if (valueElem != null) 
				{
					if ( null == valueElem.children_ )
					{
						return null;
					}
						
					convertValueElement(valueElem);
					
					for (int i = 0; i < valueElem.children_.size(); i++) 
					{
						XMLElement itemElem = valueElem.children_.get(i);
						covertPolicyItemElement(itemElem);
						// Items without a permissions child keep only the policy type change.
						XMLElement permsElem = itemElem.getOptionalChildWithName("permissions");
						if (permsElem != null) 
						{
							convertPermissionElement(permsElem);
							if ( null != permsElem.children_ )
							{
								for (int j = 0; j < permsElem.children_.size(); j++) 
								{
									XMLElement item2Elem = permsElem.children_.get(j);
									convertPermissionItemElement(item2Elem);
									XMLElement nameElem = item2Elem
											.getOptionalChildWithName("name");
									if (nameElem != null) 
									{
										convertNameElement(nameElem);
									}// end of if
								}// end of for
							}// end of if
						}// end of if

					}// end of for
				}
				else 
				{
					return null;
				}

				// Any CMException raised while the tree is serialised is also logged, and the
				// result stays null.
				sCapabilityPolicies = policiesElem.makeXML("", true, true,true);

			} catch (CMException e1) {
				CMIndications.logException(e1);
			}

		}// end of if

		return sCapabilityPolicies;
	}

	private static void convertPoliciesElement(XMLElement policiesElem) {
		policiesElem.name_ = "userCapabilityPolicies";
		policiesElem.xsiType_ = "userCapabilityPolicyArrayProp";
	}

	private static void convertValueElement(XMLElement valueElem) {
		valueElem.xsiType_ = "userCapabilityPolicy";
	}

	private static void covertPolicyItemElement(XMLElement itemElem) {
		itemElem.xsiType_ = "userCapabilityPolicy";
	}

	private static void convertPermissionElement(XMLElement permsElem) {
		permsElem.xsiType_ = "userCapabilityPermission";
	}

	private static void convertPermissionItemElement(XMLElement itemElem) {
		itemElem.xsiType_ = "userCapabilityPermission";
	}

	private static void convertNameElement(XMLElement nameElem) {
		nameElem.name_ = "userCapability";
		nameElem.xsiType_ = "userCapabilityEnum";
		// Only the name element gets an explicit namespace for its xsi type.
		nameElem.xsiTypeNs_ = CMSOAPConstants.NS_BIBUS;
	}

	/**
	 * The trailing space is part of the check made by encode.
	 */
	public static String userCapabilityPoliciesString = "userCapabilityPolicies ";
	public static String userCapabilityString = "userCapability";
	
	// Capability Policy XML template
	
	public static final String itemCapabilityPolicyStart 				= "   <item xsi:type=\"cm:userCapabilityPolicy\">\n";
	public static final String itemCapabilityPolicySearchPathStart 		= "           <searchPath xsi:type=\"cm:stringProp\">\n               <value xsi:type=\"xsd:string\" xml:space=\"preserve\">";
	public static final String itemCapabilityPolicySearchPathEnd 		= "</value>\n           </searchPath>\n       </securityObject>\n";
	public static final String CapabilitiesStart 						= "       <permissions xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:userCapabilityPermission[";
	public static final String CapabilitiesStartEnd 					= "]\">\n";
	public static final String CapabilityStart 							= "           <item xsi:type=\"cm:userCapabilityPermission\">\n";
	public static final String CapabilityNameStart 						= "               <userCapability xsi:type=\"cm:userCapabilityEnum\">";
	public static final String CapabilityNameEndAccessStart 			= "</userCapability>\n               <access xsi:type=\"cm:accessEnum\">";
	public static final String CapabilityAccessEnd 						= "</access>\n           </item>\n";
	public static final String itemCapabilityPolicyTail 				= "\t\t</permissions>\n\t</item>\n";
	public static final String CapabilityPolicyTail 					= "</value>\n</bus:userCapabilityPolicies>\n";

	// namespace Mapping policy XML template
	public static final String itemPolicyStart = "    <item xsi:type=\"cm:policy\">\n";
	public static final String itemPolicyTail = "\t\t</permissions>\n\t</item>\n";
	public static String policyTail = "   </value>\n</policies>\n";

	public static String PermissionsStart = "       <permissions xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:permission[";
	public static String PermissionsStartEnd = "]\">\n";
	public static String permissionStart = "           <item xsi:type=\"cm:permission\">\n";
	public static String permissionNameStart = "               <name xsi:type=\"xs:string\">";
	public static String permissionNameEndAccessStart = "</name>\n               <access xsi:type=\"cm:accessEnum\">";
	public static String permissionAccessEnd = "</access>\n           </item>\n";

	
}// end of AAACodec
