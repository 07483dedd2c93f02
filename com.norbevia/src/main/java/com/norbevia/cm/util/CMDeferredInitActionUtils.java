/*
 * Collects init actions under a named action type and runs them later in registration order.
 * addDeferredAction stores each action in an ArrayList kept in the shared configuration properties
 * under that type key, and executeDeferredInitActions reads the list back through getList for the
 * same key. So registration must happen before execution. Each run invokes every action, removes
 * its script step name from the database, and empties the list only after all actions finish.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Helper methods for registering and running deferred init actions.
 */
public class CMDeferredInitActionUtils
{
	/**
	 * Adds a deferred init action under the given action type
	 * 
	 * @param action
	 *            The action to perform
	 */
	public static void addDeferredAction(CMMethodInvoker action, String actionType, String actionName)
	{
		// The properties object is shared configuration state, so registered actions stay there
		// until a run clears them.
		Properties config = ConfigurationFactory.getConfig().getProperties();
		Object ops = config.get(actionType);
		ArrayList OpsAL;

		// The first registration for a type creates the list, and later registrations append to
		// it. A value under this key that is not an ArrayList fails the cast below.
		if (ops == null)
		{
			OpsAL = new ArrayList();
		}
		else
		{
			OpsAL = (ArrayList) ops;
		}
		CMDeferredInitAction deferredAction = new CMDeferredInitAction(action, actionName);
		OpsAL.add(deferredAction);
		config.put(actionType, OpsAL);
	}

	/**
	 * Executes the remembered deferred init actions
	 * 
	 * @param con
	 *            The db connection
	 * @exception CMException
	 *                On error
	 */

	public static void executeDeferredInitActions(CMDbConnection con, String actionType) throws CMException
	{
		CMException.Parm[] parms = { new CMException.Parm("action", actionType) };

		// The start audit is written even when no list exists for the type. In that case the end
		// audit is not written.
		CMIndications.Audit_Message_FreeFormText("cmDeferedInitActionStart", parms, 50000, "StartService",
			"ContentManagerService", "", "Info", null);

		List ops = ConfigurationFactory.getConfig().getList(actionType);
		if (ops == null)
		{
			return;
		}
		// execute the actions:
		for (int i = 0; i != ops.size(); i++)
		{
			Object tmp = ops.get(i);
			CMException e;
			// An entry of any other type aborts the whole run. Actions already run stay done, and
			// the list is not cleared.
			if (!(tmp instanceof CMDeferredInitAction))
			{
				throw new CMConfigurationException("cmUnexpectedError");
			}
			CMDeferredInitAction action = (CMDeferredInitAction) tmp;

			try
			{
				// Checked before each action, so a cancel or timeout stops the run between
				// actions.
				CMExecutionContext.checkCancelOrTimeOut();
				action.methodInvoker_.invoke();
				// The script step name is deleted only after invoke returns normally. Unnamed
				// actions leave nothing to delete.
				if (action.actionName_ != null)
				{
					CMDbStoreUtil.deleteScriptStepName(con, action.actionName_);
				}
			}
			catch (CMException ce)
			{
				// Rethrown as is, so the broader Exception handler below does not wrap it again.
				throw ce;
			}
			catch (SQLException sqle)
			{
				// The store classifies the SQL failure. An unavailable store ends the run, while
				// any other SQL error is only traced and the loop goes on to the next action.
				CMStore store = CMExecutionContext.get().getStore();
				e = store.analyzeException(sqle);
				if (e instanceof CMStoreNotAvailable)
				{
					throw e;
				}
				else
				{
					// TODO: add better recovery / reporting
					if (CMIndications.logEnabled("Trace.CM.SQL", 30000))
					{
						CMIndications.CMTrace("cmSQLConnectionException", new CMException.Parm[] {
							new CMException.Parm("Exception", e.getMessage()),
							new CMException.Parm("ConID", con == null ? "null" : Integer.toString(con.getID())) });
					}
				}
			}
			catch (Exception ex)
			{
				throw new CMStoreUnexpected(ex, "cmUnexpectedError");
			}
			catch (Throwable ouch)
			{
				throw new RuntimeException(ouch);
			}
		}
		CMIndications.Audit_Message_FreeFormText("cmDeferedInitActionEnd", parms, 50000, "StartService",
			"ContentManagerService", "", "Info", null);

		// Clearing happens only after every action has run. After a failure the list is kept, and
		// a later run starts again from the first action.
		ops.clear();
	}
}
