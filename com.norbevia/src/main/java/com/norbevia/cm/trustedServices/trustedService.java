/*
 * Holds one trusted service's grants, parsed from grant elements, and answers access questions
 * against them. Grants named fullyTrusted, internal, canRunAsOwner or unfilteredTenantAccess only
 * set flags. Every other grant becomes a class-scoped permission whose integer type says how it
 * widens access, with its low bit marking the class All. The two trustedCheckAccess methods zero
 * the access results that a matching grant covers, while getClassPropertyPermission and
 * canDeleteDescendants read per-class details from the same grant list.
 */
package com.norbevia.cm.trustedServices;

import com.norbevia.CAM.AAA_AznRequest_t;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class trustedService 
{
	/**
	 * Keeps one class-scoped grant; objClass_ stays null when the class is All, so callers test
	 * the low type bit before using the class.
	 */
	private static class trustedServicePermission 
	{
		private int type_;
		private String permission_;
		private Map<String, String> properties_;
		private CMObjectClass objClass_;
		private boolean allowDeleteDescendants_;

		public trustedServicePermission(int type, String permission, String className, CMStore store,
                Map<String, String> properties, boolean allowDeleteDescendants)
			throws CMException 
		{
			type_ = type;
			permission_ = permission;
			properties_ = properties;
			allowDeleteDescendants_ = allowDeleteDescendants;

			// The class name match ignores case, so all and ALL behave the same; for example, a
			// grant of type 4 for class All becomes 5.
			if (className.equalsIgnoreCase("All")) 
			{
				// the low bit marks a permission that applies to every class
				type_ |= 1;
			}
			else 
			{
				// Any other name must exist in the store's class list, or construction fails with
				// cmBadClass.
				objClass_ = store.getObjectClasses().getClassByName(className);
				if (objClass_ == null)
					throw new CMException("cmBadClass", new CMException.Parm("Class", className));
			}
		}

		public int getType() 
		{
			return type_;
		}

		public CMObjectClass getObjectClass() 
		{
			return objClass_;
		}

		public String getPermission() 
		{
			return permission_;
		}

		public Map<String, String> getProperties() {
			return properties_;
		}
		
		public boolean getAllowDeleteDescendants() {
            return allowDeleteDescendants_;
        }
	}

	private String serviceId_;
	/**
	 * Holds trustedServicePermission objects in grant order. It stays null when no class-scoped
	 * grant was found, which makes the check methods return false or null.
	 */
	private Object[] permissions_;

	private boolean bAppliesToAllPermissions_;
	private boolean fullyTrusted_;
	private boolean internal_;
	private boolean canRunAsOwner_;
	private boolean unfilteredTenantAccess_;

	/**
	 * Each ALLOBJECTS value is its object value with the low bit set, matching what the nested
	 * constructor adds for class All.
	 */
	public static int PERMISSION_INVALID = -1;
	public static int PERMISSION_EXECUTE_GRANTS_READ = 2;
	public static int PERMISSION_EXECUTE_GRANTS_READ_ALLOBJECTS = 3;
	public static int PERMISSION_GRANT_ALL_OBJECT = 4;
	public static int PERMISSION_GRANT_ALL_ALLOBJECTS = 5;
	public static int PERMISSION_GRANT_SOME_OBJECT = 8;
	public static int PERMISSION_GRANT_SOME_ALLOBJECTS = 9;

	public trustedService(String serviceId, NodeList xmlPermissions) throws CMException
	{
		// Needs a current execution context with a store, used to resolve the class named in each
		// grant.
		CMStore store = CMExecutionContext.get().getStore();
		bAppliesToAllPermissions_ = false;
		serviceId_ = serviceId;
		fullyTrusted_ = false;

		List<trustedServicePermission> perms = new ArrayList<trustedServicePermission>();
		
		for (int i = 0; i < xmlPermissions.getLength(); i++) {
			Element permElem = (Element) xmlPermissions.item(i);

			String permission = permElem.getAttribute("permission");
			String objectclass = permElem.getAttribute("class");
			boolean allowDeleteDescendants = false;
			int type = -1;

			if (permission.equalsIgnoreCase("fullyTrusted"))
			{
				fullyTrusted_ = true;
			}
			else if (permission.equalsIgnoreCase("internal"))
			{
				internal_ = true;
			}
			else if (permission.equalsIgnoreCase("canRunAsOwner"))
			{
				canRunAsOwner_ = true;
			}
			else if (permission.equalsIgnoreCase("unfilteredTenantAccess"))
			{
				unfilteredTenantAccess_ = true;
			}
			else
			{
				if (permission.equalsIgnoreCase("executeorread"))
				{
					// DOM getAttribute gives an empty string for a missing attribute, so both null
					// and empty are rejected as a bad class.
					if (objectclass == null || objectclass.length() == 0)
						throw new CMException("cmBadClass", new CMException.Parm("Class", "<null>"));
					
					type = PERMISSION_EXECUTE_GRANTS_READ;
				}
				else if (permission.equalsIgnoreCase("all") || permission.equalsIgnoreCase("all+recursive_delete")) 
				{
					if (objectclass == null || objectclass.length() == 0)
						throw new CMException("cmBadClass", new CMException.Parm("Class", "<null>"));

					type = PERMISSION_GRANT_ALL_OBJECT;
					// Any all grant marks the service, whatever class it names.
					bAppliesToAllPermissions_ = true;
					
					if (permission.equalsIgnoreCase("all+recursive_delete")) {
					    allowDeleteDescendants = true;
					}
				}
				else
				{
					// Any other permission name is kept as written and later matched, ignoring
					// case, against the permission of each access test.
					type = PERMISSION_GRANT_SOME_OBJECT;
				}
				
				Map<String, String> propertyMap = new HashMap<String, String>();
				// Property elements anywhere under the grant map a property name to a permission
				// string; a repeated name keeps the last value.
				NodeList propertyNL = permElem.getElementsByTagName("property");
				for (int k = 0; k  < propertyNL.getLength(); k++) 
				{
					Element propElem = (Element) propertyNL.item(k);
					String propName = propElem.getAttribute("name");
					String propPermission = propElem.getAttribute("permission");
					propertyMap.put(propName,propPermission);
				}
				
				perms.add( new trustedServicePermission(type, permission, objectclass, store, propertyMap, allowDeleteDescendants) ); 
			}
		}
		if(perms.size()>0)
		{
			permissions_ = perms.toArray();
		};
	}

	public boolean trustedCheckAccess(AAA_AznRequest_t[] tests, CMObjectClass objectClass) 
	{
		if (permissions_ == null)
			return false;

		boolean bDontCallAccManCheckAccess = false;
		for (int iPerm=0; iPerm < permissions_.length; iPerm++)
		{
			trustedServicePermission theTrustedPerm = ((trustedServicePermission)permissions_[iPerm]);
			int permType = theTrustedPerm.getType();
			// A grant applies when it names All or when objectClass.subclassof returns true for
			// its class. The mask 0xFE then clears the All bit, so type 5 compares equal to 4.
			if ( ((permType & 1)==1) 
			|| objectClass.subclassof(theTrustedPerm.getObjectClass()) ) 
			{
				// An all grant zeroes every test and ends the scan, so grants after it are not
				// applied.
				if ( (permType & 0xFE) == PERMISSION_GRANT_ALL_OBJECT ) 
				{
					for (int iAccess=0; iAccess < tests.length; iAccess++)
						tests[iAccess].nAccess = 0;
					bDontCallAccManCheckAccess = true;
					break;
				}
				else if ( (permType & 0xFE) == PERMISSION_EXECUTE_GRANTS_READ ) 
				{
					for (int iAccess=0; iAccess < tests.length; iAccess++) 
					{
						// A read test is zeroed only when an execute test already holds 0, whether
						// set by the caller or by an earlier grant in this loop.
						if ( tests[iAccess].sPermission.equalsIgnoreCase("execute") && tests[iAccess].nAccess == 0 ) 
						{
							for (int iAccess2=0; iAccess2 < tests.length; iAccess2++) {
								if (tests[iAccess2].sPermission.equalsIgnoreCase("read"))
									tests[iAccess2].nAccess = 0;
							}
						}
					}
				}
				else if ( (permType & 0xFE) == PERMISSION_GRANT_SOME_OBJECT ) 
				{
					for (int iAccess=0; iAccess < tests.length; iAccess++)
					{
						if (tests[iAccess].sPermission.equalsIgnoreCase(theTrustedPerm.getPermission()) )
							tests[iAccess].nAccess = 0;
					}
				}
			}
		}
		// True only when an all grant matched.
		return bDontCallAccManCheckAccess;
	}
	
	public boolean canDeleteDescendants(CMObjectClass objClass) {
	    if(permissions_ != null) {
	        for (int i = 0; i < permissions_.length; i++) {
	            trustedServicePermission perm = ((trustedServicePermission) permissions_[i]);
	            // The first grant whose class matches decides, even if its recursive-delete flag
	            // is false.
	            if(objClass.subclassof(perm.getObjectClass())) {
	                return perm.getAllowDeleteDescendants();
	            }
	        }
	    }
	    return false;
	}

	/**
	 * Follows the same rules as the request-array form, but results and permissions are parallel
	 * by index, so permissions needs at least results.length entries.
	 */
	public boolean trustedCheckAccess(int[] results, List<String> permissions, CMObjectClass objectClass) 
	{
		if (permissions_ == null)
			return false;

		boolean bDontCallAccManCheckAccess = false;
		for (int iPerm=0; iPerm < permissions_.length; iPerm++)
		{
			trustedServicePermission theTrustedPerm = ((trustedServicePermission)permissions_[iPerm]);
			int permType = theTrustedPerm.getType();
			if ( ((permType & 1)==1) 
			|| objectClass.subclassof(theTrustedPerm.getObjectClass()) ) 
			{
				if ( (permType & 0xFE) == PERMISSION_GRANT_ALL_OBJECT ) 
				{
					for (int iAccess=0; iAccess < results.length; iAccess++)
						results[iAccess] = 0;
					bDontCallAccManCheckAccess = true;
					break;
				}
				else if ( (permType & 0xFE) == PERMISSION_EXECUTE_GRANTS_READ ) 
				{
					for (int iAccess=0; iAccess < results.length; iAccess++) 
					{
						if ( permissions.get(iAccess).equalsIgnoreCase("execute") && results[iAccess] == 0 ) 
						{
							for (int iAccess2=0; iAccess2 < results.length; iAccess2++) {
								if (permissions.get(iAccess2).equalsIgnoreCase("read"))
									results[iAccess2] = 0;
							}
						}
					}
				}
				else if ( (permType & 0xFE) == PERMISSION_GRANT_SOME_OBJECT ) 
				{
					for (int iAccess=0; iAccess < results.length; iAccess++)
					{
						if (permissions.get(iAccess).equalsIgnoreCase(theTrustedPerm.getPermission()) )
							results[iAccess] = 0;
					}
				}
			}
		}
		return bDontCallAccManCheckAccess;
	}

	public String getClassPropertyPermission(CMObjectClass objectClass,
	    String propertyName) 
	{
		String permission = null;
		List<String> classHierarchy = new ArrayList<String>();
		// The list holds the class name followed by every base class name up to the root, so a
		// grant on a base class also covers this class.
		classHierarchy.add(objectClass.getName());
		CMObjectClass tempObj = objectClass.getBaseClass();
		while (tempObj!=null) 
		{
			classHierarchy.add(tempObj.getName());
			tempObj = tempObj.getBaseClass();
		}
		
		Object[] perms = permissions_;
		if (perms == null)
			return permission;
		for(int i=0;i<perms.length;i++)
		{
			trustedServicePermission tsPermission = (trustedServicePermission)perms[i];
			// A grant for "All" has no class and applies to every class, so check the low type bit
			// before reading the class.
			if (((tsPermission.getType() & 1) == 1)
			|| classHierarchy.contains(tsPermission.getObjectClass().getName())) 
			{
				Map<String,String> classProperties = tsPermission.getProperties();
				// Later matching grants overwrite earlier ones, so the last grant in document
				// order that lists the property wins; null means none did.
				if (null!=classProperties && classProperties.containsKey(propertyName)) 
				{
					permission = classProperties.get(propertyName);
				}
			} 
		}
		return permission;
	}

	public boolean getFullyTrusted() 
	{
		return fullyTrusted_;
	}
	
	public boolean getInternal() 
	{
		return internal_;
	}

	public boolean getCanRunAsOwner() 
	{
		return canRunAsOwner_;
	}

	public boolean hasUnfilteredTenantAccess()
	{
		return unfilteredTenantAccess_;
	}

	/**
	 * True when at least one all or all+recursive_delete grant was parsed.
	 */
	public boolean getAppliesToAllPermissions() 
	{
		return bAppliesToAllPermissions_;
	}

	public String getId() 
	{
		return serviceId_;
	}
	
}
