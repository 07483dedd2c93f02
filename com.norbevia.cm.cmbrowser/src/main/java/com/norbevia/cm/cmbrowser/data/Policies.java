/*
 * Holds a list of access policies plus an acquired flag. Each Policy packs one two-bit access
 * value per permission into a single int. Permission gives the bit offset, PolicyAccessEnum gives
 * the value, and getAccess maps the two bits back through ACCESS.
 */
package com.norbevia.cm.cmbrowser.data;

import java.util.ArrayList;
import java.util.List;

public class Policies
{
	private boolean acquired;
	private List<Policy> policies;
	
	public static enum Permission
	{
		read(0), write(2), execute(4), traverse(6), setPolicy(8);
		private Permission(int bit)
		{
			shift = bit;
		}
		private int shift;
	}
	public static enum PolicyAccessEnum 
	{
		empty(0), grant(1), deny(2);
		private PolicyAccessEnum(int mask)
		{
			this.mask = mask;
		}
		private int mask;
	}
	public static class Policy
	{
		private static final PolicyAccessEnum[] ACCESS = { PolicyAccessEnum.empty, PolicyAccessEnum.grant, PolicyAccessEnum.deny };
		private String securityObjectSearchPath;
		private String securityObjectClass;
		private int permissions;
		public Policy(String securityObjectSearchPath, String securityObjectClass)
		{
			this.securityObjectSearchPath = securityObjectSearchPath;
			this.securityObjectClass = securityObjectClass;
			permissions = 0;
		}
		
		public PolicyAccessEnum getAccess(Permission permission)
		{
			
			// Example: permissions 9 holds read grant (9 & 3 = 1) and write deny ((9 >> 2) & 3 =
			// 2); setAccess only ever stores 0, 1 or 2, which stay inside ACCESS.
			int access = (permissions >> permission.shift) & 0x3;
			return ACCESS[access];
		}
		public void setAccess(Permission permission, PolicyAccessEnum access)
		{
			int mask = 0x3 << permission.shift;
			// Clearing the slot first lets a later call overwrite an earlier one; for write the
			// cleared mask is 0xC.
			permissions &= ~mask;
			permissions |= (access.mask << permission.shift);
		}
		public String getSecurityObjectSearchPath()
		{
			return securityObjectSearchPath;
		}
		public String getSecurityObjectClass()
		{
			return securityObjectClass;
		}
	}
	
	public Policies(boolean acquired)
	{
		this.acquired = acquired;
		policies = new ArrayList<Policy>();
	}
	
	public void addPolicy(Policy policy)
	{
		policies.add(policy);
	}
	
	public List<Policy> getPolicies()
	{
		return policies;
	}
	
	public boolean isAcquired()
	{
		return acquired;
	}
	
	public void removePolicy(Policy policy)
	{
		policies.remove(policy);
	}
	public void setAcquired(Boolean v)
	{
		acquired = v;
	}
}
