package com.norbevia.cm.contentTasks;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multitenancy.TenantContainmentConsistencyCheck;
import com.norbevia.cm.multitenancy.TenantContainmentConsistencyRepair;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;

import java.util.List;
import java.util.Map;

/**
 * Checks (and optionally repairs) parent/child multi tenancy nesting within the content
 * store. That is, the objects "under" an object for a tenant should have the same tenant as the
 * ID on the parent object.
 */
public class MultiTenancyConsistencyTask extends AbstractInternalConsistencyTask {
	private Map<String, String> tenantConsistencyCheckResults;
	
	public MultiTenancyConsistencyTask(CMStore store, ICMLockManager lockManager, Map<String, Object> runOptions) {
		super(store, lockManager, runOptions);
	}
	
	/*
	 * Details are only provided when the current user is an administrator.
	 */
	@Override
	protected List<CMException> checkForInternalInconsistencies(CMDbConnection dbcon) throws CMConfigurationException, CMException {		
		boolean provideDetails = CMExecutionContext.get().getCurrentUserIsAdministrator();
		TenantContainmentConsistencyCheck tenantCheck = createTenancyCheck(dbcon);
		List<CMException> results = tenantCheck.checkTenantContainmentConsistency(provideDetails);
		// The map is kept so a later repair in this task can work from the same inconsistencies
		// this check found.
		tenantConsistencyCheckResults = tenantCheck.getChildToParentInconsistentStoreIds();
		return results;
	}	
	
	@Override
	protected void repairInternalInconsistencies(CMDbConnection dbcon)
			throws CMConfigurationException, CMException {
		// run the check first if it has not been done yet
		if(!getHavePerformedInconsistencyCheck()) {
			// Calling the check here also fills the store-id map the repair is created from.
			List<CMException> details = checkForInternalInconsistencies(dbcon);
			if(!details.isEmpty()) {
				reportErrors(details, "info");
				setInconsistent(true);
			}
		}
				
		if(isInconsistent()){
			// Must follow the check, since the repair is built from the map captured there.
			TenantContainmentConsistencyRepair tenantRepair = createTenancyRepair();
			List<CMException> repairSteps = tenantRepair.repairInconsistencies();
			reportErrors(repairSteps, "info");
			
			// Clear the flag, regardless of whether there were any issues we were unable to fix
			setInconsistent(false);
			
			// This message is reported whenever a repair ran, even if some repair steps themselves
			// reported problems.
			CMException repairedMultiTenant = new CMException("cmRepairedTenantHierarchy");			
			reportError(repairedMultiTenant, "info");
		}
	}

	/**
	 * Kept as an overridable factory so the check can be replaced without touching the task logic.
	 */
	protected TenantContainmentConsistencyCheck createTenancyCheck(CMDbConnection dbcon) {
		return new TenantContainmentConsistencyCheck(getStore(), dbcon);
	}
	
	protected TenantContainmentConsistencyRepair createTenancyRepair() {
		return new TenantContainmentConsistencyRepair(getStore(), tenantConsistencyCheckResults);		
	}
}
