package com.norbevia.cm.multitenancy;

import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.UserSessionCacheEntry;

import java.util.Arrays;

/**
 * Interface class that enables callers to specify which set of tenants are used for queries.
 */
public interface ReadTenantFilter 
{
	/**
	 * Method to implement in the interface to obtain set of tenants to filter
	 * 
	 * @return the set of tenants
	 */
	int[] getReadTenantIds();

	/**
	 * @class FixedListTenantFilter implements filter based on list
	 *
	 */
	public static class FixedListTenantFilter implements ReadTenantFilter
	{
		private int[] readTenantIds;

		/**
		 * Constructor using var args
		 * 
		 * @param ids set of tenant ids
		 */
		public FixedListTenantFilter(int... ids)
		{
			this.readTenantIds = ids;
		}

		/**
		 * Get the tenant ids
		 * 
		 * @return the fixed set of tenant ids
		 */
		@Override
		public int[] getReadTenantIds()
		{
			return readTenantIds;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof FixedListTenantFilter)
			{
				FixedListTenantFilter rhs = (FixedListTenantFilter) obj;
				return Arrays.equals(readTenantIds, rhs.readTenantIds);
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return Arrays.hashCode(readTenantIds);
		}
	}

	/**
	 * @class AllowAllTenantFilter implements filter based on current user's tenant set
	 * 
	 * Note that all the tenants is equivalent to having no filter in place
	 */
	public static class AllowAllTenantFilter implements ReadTenantFilter
	{
		/**
		 * Get the tenant ids
		 */
		@Override
		public int[] getReadTenantIds()
		{
			CMExecutionContext currentContext = CMExecutionContext.get();
			// if we have a null session then return null, to indicate we are allowing all tenants to be read
			int[] allowedTenants = null;
			UserSessionCacheEntry userSessionCacheEntry = currentContext.getContext().getCurrentUserSession();

			if (userSessionCacheEntry != null)
			{
				// Only the tenants bound to the current user's session are allowed.
				allowedTenants = userSessionCacheEntry.getBoundedTenantIds();
			}
				
			return allowedTenants;
		}
	}
	
    /**
     * @class SessionBasedTenantFilter implements filter based on the current session's read tenant ids
     * 
     * Without a session no filter is in place
     */
    public static class SessionBasedTenantFilter implements ReadTenantFilter
    {
        /**
         * Get the tenant ids
         */
        @Override
        public int[] getReadTenantIds()
        {
            UserSessionCacheEntry user = CMExecutionContext.get().getContext().getCurrentUserSession();

            if (user != null)
            {
                return user.getReadTenantIds();
            }
            return null;
        }
    }
}
