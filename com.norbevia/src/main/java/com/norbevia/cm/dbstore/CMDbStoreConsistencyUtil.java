/*
 * Turns the CMInternalConsistency and CMInternalConsistencyAtUpgrade settings into Action objects
 * (none, check or fix, with an optional "always" flag), and writes or removes the
 * CMInternalConsistency system property in the database. Startup lookup uses a static map whose
 * keys come from getActionValue on the same Action objects, so each key is exactly the stored
 * property text. A missing or unrecognised value gives a none action. Failures in addAction and
 * deleteAction are logged or printed, not rethrown.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CMDbStoreConsistencyUtil {

	// Accepted values of the CMInternalConsistency property:
	//	  CHECK AT STARTUP
	//	  ALWAYS CHECK AT STARTUP
	//	  FIX AT STARTUP
	//	  ALWAYS FIX AT STARTUP 
	
	private static final String CHECK = "CHECK AT STARTUP";
	private static final String FIX = "FIX AT STARTUP";
	/**
	 * Joined with a single space, so "ALWAYS" plus "CHECK AT STARTUP" gives "ALWAYS CHECK AT
	 * STARTUP", matching the accepted values listed above.
	 */
	private static final String ALWAYS_PREFIX = "ALWAYS";

	// Value of the CMInternalConsistencyAtUpgrade property that disables the upgrade check
	private static final String NO_CHECK_AT_UPG = "DISABLE CHECK AT UPGRADE"; 
	
	public enum ActionId {
		ACTION_NONE,
		ACTION_CHECK(CHECK),
		ACTION_FIX(FIX);
		
		/**
		 * ACTION_NONE uses this constructor, so its value stays null.
		 */
		private ActionId() {}

		private ActionId(String value) {
			this();
			this.value = value;
		}

		public String getValue() {
			return value;
		}
		
		private String value = null;
	}
	
	public static class Action {
		private Action() {}
		
		public Action(ActionId actionKey) {
			this();
			action = actionKey;
		}
		
		public Action(ActionId actionKey, boolean isAlways) {
			this(actionKey);
			this.isAlways = isAlways;
		}
		
		public boolean isNoneAction() {
			return (action == ActionId.ACTION_NONE);
		}
			
		public boolean isCheckAction() {
			return (action == ActionId.ACTION_CHECK);
		}
		
		public boolean isFixAction() {
			return (action == ActionId.ACTION_FIX);
		}
		
		public boolean isAlways() {
			return isAlways;
		}

		// returns the value to store in CMInternalConsistency propery
		public String getActionValue() {
			String formattedValue = action.getValue();
			// The prefix is added only when there is a value, so a none action returns null even
			// with isAlways set.
			boolean isAlways = isAlways() && formattedValue != null;
			
			if(isAlways)
				formattedValue = ALWAYS_PREFIX + " " + formattedValue;

			return formattedValue;
		}
		
		// returns regular action
		public ActionId getActionId() {
			return action;
		}
		
		private boolean isAlways = false;		
		private ActionId action = ActionId.ACTION_NONE;
	}
	
	// returns action for startup check
	public static Action getConsistencyCheckActionAtStartup() {
		String actionValue = ConfigurationFactory.getConfig().getInternalProp("CMInternalConsistency");
		Action action; 
		
		// A null property value falls through to the none action, since every key in the map is a
		// non-null string; matched Actions are the shared instances held by the map.
		if (startupActionMap.containsKey(actionValue))
			action = startupActionMap.get(actionValue);
		else
			action = new Action(ActionId.ACTION_NONE);
		
		return action;
	}

	// returns action for upgrade check
	public static Action getConsistencyCheckActionAtUpgrade() {
		// Checking is the default; only an exact match of the disabling text turns it off, and any
		// other value, including null, keeps the check.
		Action action = new Action(ActionId.ACTION_CHECK);
		String actionValue = ConfigurationFactory.getConfig().getInternalProp("CMInternalConsistencyAtUpgrade");
		
		if (actionValue != null && actionValue.equals(NO_CHECK_AT_UPG))
			action = new Action(ActionId.ACTION_NONE);
		
		return action;
	}
		
	public static void addAction(CMDbConnection con, Action action) {
		try {
			// A none action leaves any stored property value as it is.
			if (action.isNoneAction())
				return;

			// call deleteAction
			deleteAction(con);
			
			String propValue = action.getActionValue();
			
			con.beginTransaction();			
			CMDbStoreSysProperties.addSysProp(con, "CMInternalConsistency", propValue);					
			con.commitTransaction();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch(CMException cmEx) {
			CMIndications.logException(cmEx);
		}
		finally {
			// Only an exception can leave a transaction open here; the rollback undoes it, and a
			// failing rollback is ignored.
			if (con.inTransaction()) {
				try {
					con.rollbackTransaction();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	public static void deleteAction(CMDbConnection con) {
		try {
			con.beginTransaction();			
			CMDbStoreSysProperties.deleteSysProp(con, "CMInternalConsistency");			
			con.commitTransaction();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch(CMException cmEx) {
			CMIndications.logException(cmEx);
		}
		finally {
			if (con.inTransaction()) {
				try {
					con.rollbackTransaction();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	private static Map<String, Action> getPropValueToActionMap() {
		Map<String, Action> startupActionMap = new HashMap<String, Action>();

		startupActionMap.put(CHECK, new Action(ActionId.ACTION_CHECK));
		
		Action alwaysCheck = new Action(ActionId.ACTION_CHECK, true);
		startupActionMap.put(alwaysCheck.getActionValue(), alwaysCheck);
		
		startupActionMap.put(FIX, new Action(ActionId.ACTION_FIX));		
		
		Action alwaysFix = new Action(ActionId.ACTION_FIX, true);
		startupActionMap.put(alwaysFix.getActionValue(), alwaysFix);
		
		return startupActionMap;		
	}
	
	/**
	 * Built once when the class loads, holding four entries: check, always check, fix and always
	 * fix.
	 */
	private static final Map<String, Action> startupActionMap = getPropValueToActionMap();
}
