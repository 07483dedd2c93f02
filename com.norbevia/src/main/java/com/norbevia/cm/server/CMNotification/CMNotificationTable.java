/*
 * Records store change events as rows of the CMNOTIFICATIONTABLE database table and reads them
 * back for observers. init opens the connection con_, which the insert, delete and query methods
 * all share, and terminate closes it. queryCMNotificationTable selects rows newer than an
 * observer's last notification time, adds property values fetched from the store, and hands each
 * row to the observer. As a transaction action, commit asks the notification manager to fire
 * notifications, while rollback does nothing.
 */
package com.norbevia.cm.server.CMNotification;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.dbstore.CMDbStoreTransactionAction;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreFactory;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Observable;

public class CMNotificationTable extends Observable implements
		CMDbStoreTransactionAction {

	CMDbConnection con_ = null;

	/**
	 * Both notifyObservers overrides are empty, so Observable never reaches registered observers
	 * through this class.
	 */
	public void notifyObservers(Object arg) {
	}

	public void notifyObservers() {
	}

	public void commit() {
		EventNotificationManager enm = EventNotificationManager.getInstance();
		enm.fireNotification();
	}

	public void rollback() {
	}

	/**
	 * Appends "name=value;" for each requested property on every result row. It returns null when
	 * propList is empty or the store is unavailable, and an empty string when the query finds no
	 * rows or fails. For example, properties A and B with values 1 and null give "A=1;B=;".
	 */
	public String queryPropertyValuesToBeReturned(ArrayList propList,
			String storeId) {
		String returnProperties = null;
		if (propList == null || propList.size() == 0) {
			return returnProperties;
		}

		CMStore store = null;
		try {
			store = CMStoreFactory.getStore();
		} catch (CMStoreNotAvailable cmsna) {
			CMIndications.logException(cmsna);
		} catch (CMStoreUnexpected cmsu) {
			CMIndications.logException(cmsu);
		}

		if (store == null) {
			return returnProperties;
		}

		CMProperty[] queryProps = new CMProperty[propList.size()];
		propList.toArray(queryProps);
		CMStoreQueryResults results = null;
		CMStorePath searchPath = CMStoreXPath.fromStoreID(storeId);
		ArrayList extraPermission = new ArrayList();

		try {
			returnProperties = "";
			results = store.executeQuery(searchPath, queryProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY,
					extraPermission, 0, 0);
			while (results != null && results.next()) {
				for (int idx = 0; idx < queryProps.length; idx++) {
					Object o = results.getValue(idx);
					CMProperty prop = queryProps[idx];
					returnProperties += prop.getName() + "=";
					if (o != null) {
						// A localized string array contributes only the value of its first entry,
						// not its toString text.
						if (o
								.getClass()
								.getName()
								.equalsIgnoreCase(
										"com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray")) {
							CMLocalizedString cmls = ((CMLocalizedStringArray) o)
									.get(0);
							returnProperties += cmls.getValue();
						} else {
							returnProperties += o.toString();
						}
					}
					returnProperties += ";";
				}
			}
		} catch (CMException cme) {
			CMIndications.logException(cme);
		} finally {
			if (results != null) {
				results.release();
			}
		}

		return returnProperties;
	}

	/**
	 * The timestamp is bound as its string form. An SQL error is only traced, so the event is
	 * dropped.
	 */
	public synchronized void insertEventInCMNotificationTable(EventObject eo) {
		String sql = "INSERT INTO CMNOTIFICATIONTABLE (STOREID, OPERATION, CLASSNAME, EVENTTIME) VALUES (?, ?, ?, ?)";
		try {
			PreparedStatement stmt = con_.prepareStatement(sql);
			try {
				stmt.setString(1, eo.storeId_);
				stmt.setString(2, eo.operation_);
				stmt.setString(3, eo.objectClass_.getName());
				stmt.setString(4, String.valueOf(eo.eventTime_));
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		} catch (SQLException sqle) {
			CMIndications
					.CMTraceText("Trace.CM.EVNT_NOT", 10000, sqle.getMessage());
		}
	}

	/**
	 * Removes every row whose EVENTTIME is earlier than the current system time. The timestamp is
	 * put into the SQL text as a quoted literal.
	 */
	public synchronized void deleteEventsFromCMNotificationTable() {
		// Construct a Timestamp using system clock
		long ct = System.currentTimeMillis();
		Timestamp ts = new Timestamp(ct);
		String sql = "DELETE FROM CMNOTIFICATIONTABLE WHERE EVENTTIME < '"
				+ ts + "'";

		Statement stmt = null;
		try {
			stmt = con_.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException sqlEx) {
			CMIndications.CMTraceText("Trace.CM.EVNT_NOT", 10000, sqlEx
					.getMessage());
		}
	}

	public synchronized void queryCMNotificationTable(EventObserver eob) {
		Timestamp t = new Timestamp(eob.lastTimeOfNotification_);
		String sql = "SELECT * FROM CMNOTIFICATIONTABLE t where t.EVENTTIME > '"
				+ t + "'";
		// The observer's operation and class filters are appended as raw SQL fragments after the
		// time condition.
		sql += eob.getOperationForSQLQuery();
		sql += eob.getClassNameForSQLQuery();
		Timestamp d = null;
		String storeId = null;
		String properties = null;

		ResultSet results = null;
		Statement stmt = null;
		try {
			stmt = con_.createStatement();
			results = stmt.executeQuery(sql);
			// Columns are read by position, which relies on SELECT * returning them in the order
			// the INSERT names them.
			while (results.next()) {
				storeId = results.getString(1);
				String operation = results.getString(2);
				String className = results.getString(3);
				d = results.getTimestamp(4);
				// Each row triggers a separate store query for the observer's requested
				// properties.
				properties = queryPropertyValuesToBeReturned(
						eob.returnPropertyValues_, storeId);
				eob.addOutputRow(storeId, operation, className, d, properties);
			}
			stmt.close();
			results.close();
		} catch (SQLException sqlEx) {
			CMIndications.logException(sqlEx);
		}
	}

	/**
	 * Opens the connection only if none is held. On failure the exception is logged and con_ stays
	 * null.
	 */
	public void init() {
		if (con_ == null) {
			try {
				con_ = CMDbStoreFactory.getConnection();
			} catch (CMStoreNotAvailable ex) {
				CMIndications.logException(ex);
			}
		}
	}

	public void terminate() {
		if (con_ != null) {
			try {
				// If close throws, the error is ignored and con_ stays set, so a later init will
				// not reopen it.
				con_.close();
				con_ = null;
			} catch (SQLException se) {
			}
		}
	}
}
