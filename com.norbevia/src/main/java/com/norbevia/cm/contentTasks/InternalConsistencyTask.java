/*
 * Combines several consistency tasks into one. A database task is always built, and a
 * multi-tenancy task only on multi-tenant installs, each set not to report when consistent.
 * Checking concatenates the children's findings in that order. Repair runs every child and ORs
 * their inconsistent flags into this task's flag, and the errors reporter set on this task is
 * copied to each child.
 */
package com.norbevia.cm.contentTasks;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InternalConsistencyTask extends AbstractInternalConsistencyTask
{
	/**
	 * Children in run order; the database task always comes first.
	 */
	private List<AbstractInternalConsistencyTask> tasks = new ArrayList<AbstractInternalConsistencyTask>();

	public InternalConsistencyTask(CMStore store, ICMLockManager lockManager, Map<String, Object> runOptions)
	{
		super(store, lockManager, runOptions);

		DbInternalConsistencyTask dbCheck = createDbTask(store, lockManager, runOptions);
		dbCheck.setReportOnConsistent(false);
		tasks.add(dbCheck);
		
		if (MultiTenancyUtils.get().isMultiTenantInstall(store)) 
		{
			MultiTenancyConsistencyTask multiTenancyCheck = createMultiTenancyTask(store, lockManager, runOptions);
			multiTenancyCheck.setReportOnConsistent(false);
			tasks.add(multiTenancyCheck);
		}
	}

	@Override
	public void execute() throws CMException
	{
		// Only a system administrator may repair inconsistencies
		CMExecutionContext context = CMExecutionContext.get();
		// A check-only run is allowed for any user; only a run that would repair requires an
		// administrator, and it is refused before any work starts.
		if (!context.getCurrentUserIsAdministrator() && shouldRepairInternalInconsistencies()) 
		{
			throw new CMException("cmMustBeSysAdmin");
		}
		
		super.execute();
	}

	@Override
	protected List<CMException> checkForInternalInconsistencies(CMDbConnection dbcon)
			throws CMConfigurationException, CMException
	{
		List<CMException> details = new ArrayList<CMException>();
		for (AbstractInternalConsistencyTask task : tasks)
		{
			details.addAll(task.checkForInternalInconsistencies(dbcon));
		}
		return details;
	}

	@Override
	protected void repairInternalInconsistencies(CMDbConnection dbcon)
			throws CMConfigurationException, CMException
	{
		boolean isInconsistent = false;
		// Every child is repaired even after one turns out inconsistent; a consistent database and
		// an inconsistent multi-tenancy check give true.
		for (AbstractInternalConsistencyTask task : tasks)
		{
			task.repairInternalInconsistencies(dbcon);
			isInconsistent |= task.isInconsistent();
		}
		setInconsistent(isInconsistent);
	}	
	
	@Override
	public void setErrorsReporter(IRunnableErrorsReporter errorsReporter) 
	{
		super.setErrorsReporter(errorsReporter);
		
		// The create methods give each child whatever reporter this task held during construction;
		// this override replaces it with the reporter set later.
		for (AbstractInternalConsistencyTask task : tasks)
		{
			task.setErrorsReporter(getErrorsReporter());
		}
	}

	/**
	 * Called from the constructor, as is createDbTask; overriding either changes which child task
	 * is built.
	 */
	protected MultiTenancyConsistencyTask createMultiTenancyTask(CMStore store, ICMLockManager lockManager, Map<String, Object> runOptions)
	{
		MultiTenancyConsistencyTask task = new MultiTenancyConsistencyTask(store, lockManager, runOptions); 
		task.setErrorsReporter(getErrorsReporter());
		return task;
	}
	
	protected DbInternalConsistencyTask createDbTask(CMStore store, ICMLockManager lockManager, Map<String, Object> runOptions)
	{
		DbInternalConsistencyTask task = new DbInternalConsistencyTask(store, lockManager, runOptions); 
		task.setErrorsReporter(getErrorsReporter());
		return task;
	}
}
