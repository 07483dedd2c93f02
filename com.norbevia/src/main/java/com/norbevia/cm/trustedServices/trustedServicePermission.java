package com.norbevia.cm.trustedServices;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.HashMap;

/**
 * Class used by the trustedService class to build the permissions it needs.
 * 
 * <p>
 * This class maintains or populates all the permission needed to build a
 * permission group for a trustedService. A list of these is built for a given
 * class/permission.
 * 
 */

class trustedServicePermission
{
	private int					type_;
	private String				permission_;
	private HashMap				properties_;
	private CMObjectClass		objClass_;

	/**
	 * Constructor which creates a permission by default. It sets to have no
	 * permission values.
	 * <p>
	 * Creates a default permission (usually invalid).
	 * 
	 */
	public trustedServicePermission (int type)
	{
		type_ = type;
		permission_ = "";
		objClass_ = null;
		properties_ = null;
	}

	/**
	 * Main constructor for a permission. Sets all the permission to
	 * its correct values depending on the incoming XMl.
	 * <p>
	 * Creates a permission load it up with all values needed.
	 * 
	 * @param type
	 *            Integer which represents the type of permission.
	 * @param permission
	 *            String which represents the name of the permission as
	 *            recognized by AccMan.
	 * @param className
	 *            String which represents the name of the class this permission
	 *            applies to.
	 * @param store
	 *            CMStore which is used to get the object classes.
	 * @param properties
	 *            HashMap which stores the list of properties for this
	 *            permission.
	 */
	public trustedServicePermission (int type, String permission,
			String className, CMStore store, HashMap properties)
			throws CMException
	{
		type_ = type;
		permission_ = permission;
		properties_ = properties;

		// Class "All" sets bit 0 of the type and leaves the object class null; trustedService
		// tests that bit before using the class.
		if (className.equalsIgnoreCase("All"))
		{
			// For example, type 4 becomes 5 and type 2 becomes 3.
			type_ = type_ | 1; // applies to objects of every class
		}
		else
		{
			// An unknown class name fails the whole load rather than being skipped.
			objClass_ = store.getObjectClasses()
					.getClassByName(className);
			if (objClass_ == null)
				throw new CMException("cmBadClass", new CMException.Parm(
						"Class", className));
		}
	}

	/**
	 * Returns the type of permission.
	 * <p>
	 * Returns the permission type.
	 * 
	 * @return int which represents the type of this permission.
	 */
	public int getType()
	{
		return type_;
	}

	/**
	 * Returns the class of permission.
	 * <p>
	 * Returns the class of permission. This represents the class this
	 * permission applies to and this permission will be granted to all
	 * principal trying to access any objects of this class when no specific
	 * permission is granted.
	 * 
	 * @return CMObjectClass which represents the class this permission applies
	 *         to.
	 */
	public CMObjectClass getObjectClass()
	{
		return objClass_;
	}

	/**
	 * Returns the permission name.
	 * <p>
	 * Returns the permission name as recognized by AccMan.
	 * 
	 * @return String which represents the name of the permission.
	 */
	public String getPermission()
	{
		return permission_;
	}

	/**
	 * Returns the list of class properties for this permission.
	 * <p>
	 * Returns the list of class properties for this permission.
	 * 
	 * @return HashMap which contains all the properties.
	 */
	public HashMap getProperties()
	{
		return properties_;
	}
}
