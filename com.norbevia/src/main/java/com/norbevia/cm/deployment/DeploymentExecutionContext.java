package com.norbevia.cm.deployment;

import com.norbevia.cm.server.AdvancedSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the deployment context parameters of the current thread.
 *
 */
public class DeploymentExecutionContext implements Cloneable
{
	/**
	 * Each thread starts with its own fresh context, created on first get() after start or after
	 * clear().
	 */
	private static ThreadLocal<DeploymentExecutionContext> threadLocal= new ThreadLocal<DeploymentExecutionContext>()
	{
	    @Override
		protected DeploymentExecutionContext initialValue()
	    {
	        return new DeploymentExecutionContext();
	    }
	};

	private boolean includeReportOutputVersions;
	private boolean isMultiTenantDeployment;
	private boolean excludePublicUser;
	private boolean isInvalidContainmentObjRepairedAndImported;
	private List<String> tenantIDStrList;
	private int[] tenantIDIntList;
	
	public static DeploymentExecutionContext get()
	{
		return threadLocal.get();
	}
	
	/**
	 * Clear on pooled threads, or the next task on that thread sees this deployment's settings.
	 */
	public static void clear()
	{
		threadLocal.remove();
	}

	public static void set(DeploymentExecutionContext context)
	{
		threadLocal.set(context);
	}

	/**
	 * Clone the DeploymentExecutionContext object including the two list fields.
	 */
	@Override
	public Object clone()
	  {
		try 
		{
			// The shallow copy shares the lists, so each is copied below to keep the clone
			// independent.
			DeploymentExecutionContext ctx = (DeploymentExecutionContext) super.clone();

			if (tenantIDStrList != null)
			{
				ctx.tenantIDStrList = new ArrayList<String>(tenantIDStrList);	
			}
			if (tenantIDIntList != null)
			{
				ctx.tenantIDIntList = tenantIDIntList.clone();
			}
			return ctx;
		} 
		catch (CloneNotSupportedException e)
		{
		    return null;
		}
	  }
	
	public boolean isMultiTenantDeployment()
	{
		return isMultiTenantDeployment;
	}
	
	/**
	 * Return true if the export archive package contains versioned reports.
	 * 
	 * @return flag indicating if it contains versioned reports.
	 */
	public boolean isIncludeReportOutputVersions()
	{
		return includeReportOutputVersions;
	}
	
	/**
	 * Set to true if the export archive package contains versioned reports.
	 * 
	 * @param includeReportOutputVersions
	 *     Set to true if the export archive package contains versioned reports.
	 */
	public void setIncludeReportOutputVersions(boolean includeReportOutputVersions)
	{
		this.includeReportOutputVersions = includeReportOutputVersions;
	}
	
	/**
	 * Throws if tenantIDStrList is null while multi-tenant is on. The empty-string tenant entry
	 * decides whether public accounts are kept, unless excludePublicUser forces exclusion.
	 */
	public boolean doExcludePublicUserAccounts()
	{
		return isMultiTenantDeployment && (! tenantIDStrList.contains("") || excludePublicUser);
	}
	
	public boolean doExcludePublicObjects()
	{
		// Public objects are kept only when the tenant list holds the empty-string entry.
		return isMultiTenantDeployment && ! tenantIDStrList.contains("");
	}
	
	public boolean hasInvalidContainmentObject()
	{
		return isInvalidContainmentObjRepairedAndImported;
	}
	
	public void setInvalidContainmentObject(boolean flag)
	{
		isInvalidContainmentObjRepairedAndImported = flag; 
	}

	public void setMultiTenantDeployment(boolean isMultiTenantDeployment)
	{
		this.isMultiTenantDeployment = isMultiTenantDeployment;
		// The advanced setting can only turn exclusion on; a later call with false does not reset
		// excludePublicUser.
		if (AdvancedSettings.TENANTS_DEPLOYMENT_EXCLUDE_PUBLIC_USER_ACCOUNTS) 
		{
			excludePublicUser = true;
		}
	}
	
	public List<String> getTenantIDStrList()
	{
		return tenantIDStrList;
	}
	
	public void setTenantIDStrList(List<String> tenantIDStrList)
	{
		this.tenantIDStrList = tenantIDStrList;
	}
	
	public int[] getTenantIDIntList()
	{
		return tenantIDIntList;
	}
	
	public void setTenantIDIntList(int[] tenantIDIntList )
	{
		this.tenantIDIntList = tenantIDIntList;
	}
 
}
