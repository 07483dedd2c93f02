/*
 * Checks and repairs the database store's internal consistency as an
 * AbstractInternalConsistencyTask. Both checking and repairing go through a CMDbStoreConsistency
 * built on the given connection by createDbConsistency. The repair pass runs only when no check
 * has been performed. Whenever the task ends up inconsistent, a fix action is recorded in the
 * database and a fatal cmFoundInconsistentCS error is reported.
 */
package com.norbevia.cm.contentTasks;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreConsistency;
import com.norbevia.cm.dbstore.CMDbStoreConsistencyUtil;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.List;
import java.util.Map;

public class DbInternalConsistencyTask extends AbstractInternalConsistencyTask
{
	public DbInternalConsistencyTask(CMStore store, ICMLockManager lockManager, Map<String, Object> runOptions)
	{
		super(store, lockManager, runOptions);
	}

	@Override
	protected List<CMException> checkForInternalInconsistencies(CMDbConnection dbcon) throws CMConfigurationException, CMException
	{
		CMDbStoreConsistency dbconsistency = createDbConsistency(dbcon);
		// Returns the checker's list of findings as is.
		return dbconsistency.checkInternalInconsistencies();
	}

	@Override
	protected void repairInternalInconsistencies(CMDbConnection dbcon) throws CMConfigurationException, CMException
	{
		// Once a check has been performed the repair call is skipped, and the outcome rests only
		// on the inconsistent flag already set.
		if (getHavePerformedInconsistencyCheck() == false)
		{
			CMDbStoreConsistency dbconsistency = createDbConsistency(dbcon);
			List<CMException> details = dbconsistency.repairInternalInconsistencies(false);
			// Each returned detail is logged, and any detail at all marks the store inconsistent.
			if(!details.isEmpty())
			{
				for (CMException ex : details)
				{
					CMIndications.logException(ex);
				}
				setInconsistent(true);
			}
		}

		if (isInconsistent()) 
		{
			// record a fix action in the db
			addFixActionToDb(dbcon);
			CMException error = new CMException("cmFoundInconsistentCS");
			reportError(error, "fatal"); 
		}
	}	
	
	protected void addFixActionToDb(CMDbConnection dbcon)
	{
		CMDbStoreConsistencyUtil.Action action = new CMDbStoreConsistencyUtil.Action(CMDbStoreConsistencyUtil.ActionId.ACTION_FIX);
		CMDbStoreConsistencyUtil.addAction(dbcon, action);
	}
	
	/**
	 * Check and repair both obtain their checker here, so overriding this replaces the checker for
	 * both paths.
	 */
	protected CMDbStoreConsistency createDbConsistency(CMDbConnection dbcon)
	{
		return new CMDbStoreConsistency(dbcon);
	}
}
