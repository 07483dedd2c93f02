package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class that allows manipulation (add/delete/update/initialize) of properties in
 * the CMSYSPROPS table
 */
public class CMDbStoreSysProperties
{
	/** CMDbProperty for the propname column in the CMSysProps table */
	private static CMDbProperty SYSPROP_KEY;

	/**
	 * XML PropertyDef string for the propname column in the CMSysProps table
	 */
	private static final String SYSPROP_KEYDEF = "<property name='propname'"
			+ " table='CMSYSPROPS' column='PROPNAME' type='xs:string'/>";

	/** CMDbProperty for the propvalue column in the CMSysProps table */
	private static CMDbProperty SYSPROP_VALUE;

	/**
	 * XML PropertyDef string for the propvalue column in the CMSysProps table
	 */
	private static final String SYSPROP_VALUEDEF = "<property name='propname'"
			+ " table='CMSYSPROPS' column='PROPVALUE' type='xs:string'/>";

	/**
	 * String portion for the where clause that attempts to resolve to the
	 * UNIQUE INDEX on CMSysProps.
	 */
	private static String sysPropWhereClause_;

	/**
	 * Retrieve a value from CMSYSPROPS.
	 * 
	 * @param con
	 *            MD Connection
	 * @param propName
	 *            name of the property
	 * @return String property VALUE.
	 * @exception CMException
	 *                if a persistence error occurs
	 */
	public static String getSysProp(CMDbConnection con, String propName)
			throws CMException
	{
		PreparedStatement stmt = null;
		boolean closeTransaction = false;
		try
		{
			// For this DBMS, a transaction is opened for the read when none is active; on a hit it
			// is rolled back in finally, on a miss it is committed.
			if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2
					&& !con.inTransaction())
			{
				con.beginTransaction();
				closeTransaction = true;
			}

			stmt = con
					.prepareStatement("select PROPVALUE from CMSYSPROPS where "
							+ sysPropWhereClause_);
			CMDbStorePropertySerialization.bindParameterByProperty(stmt, 1,
					SYSPROP_KEY, propName);
			ResultSet rs = stmt.executeQuery();

			// An empty result means the property is not stored
			if (rs.next())
				return CMDbStorePropertySerialization.getColumnByProperty(rs,
						1, SYSPROP_VALUE).toString();
			if (closeTransaction)
				con.commitTransaction();
			return null;
		}
		catch (SQLException ex)
		{
			CMDbStoreExceptionUtil.handleSQLException(con, ex,
					"cmStoreUnexpectedErrDeleteObjs");
		}
		catch (Exception e)
		{
		}

		finally
		{
			CMDbStoreUtil.safeCloseStatement(stmt);
			if (closeTransaction && con.inTransaction())
			{
				try
				{
					con.rollbackTransaction();
				}
				catch (Exception e)
				{
				} // Not expected
			}
		}
		return null;
	}

	/**
	 * Create a new entry in CMSYSPROPS.
	 * <P>
	 * RESTRICTIONS
	 * <UL>
	 * <LI>Assumes that this property does not yet exist in CMSYSPROPS
	 * <LI>Does not validate property value, must be valid when passed in
	 * </UL>
	 * 
	 * @param con
	 *            MD Connection
	 * @param propName
	 *            name of the property
	 * @param value
	 *            value of the property
	 * @exception CMException
	 *                if a persistence error occurs
	 */
	public static void addSysProp(CMDbConnection con, String propName,
			String value) throws CMException
	{
		try
		{
			CMDbStoreNonObjectAddDef addDef = new CMDbStoreNonObjectAddDef(
					"CMSYSPROPS", SYSPROP_KEY);
			addDef.addColumn(SYSPROP_VALUE, value);
			addDef.execute(con, propName);
		}
		catch (SQLException ex)
		{
			CMDbStoreExceptionUtil.handleSQLException(con, ex,
					"cmStoreUnexpectedErrDeleteObjs");
		}
	}

	/**
	 * Delete an entry from CMSYSPROPS.
	 * <P>
	 * RESTRICTIONS
	 * <UL>
	 * <LI>Assumes a transaction is in progress
	 * </UL>
	 * 
	 * @param con
	 *            MD Connection
	 * @param propName
	 *            name of the property
	 * @exception CMException
	 *                if a persistence error occurs
	 */
	public static void deleteSysProp(CMDbConnection con, String propName)
			throws CMException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = con
					.prepareStatement("delete from CMSYSPROPS where "
							+ sysPropWhereClause_);
			CMDbStorePropertySerialization.bindParameterByProperty(stmt, 1,
					SYSPROP_KEY, propName);
			stmt.executeUpdate();
		}
		catch (SQLException ex)
		{
			CMDbStoreExceptionUtil.handleSQLException(con, ex,
					"cmStoreUnexpectedErrDeleteObjs");
		}
		finally
		{
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Update a property in CMSYSPROPS
	 * 
	 * @param con
	 *            MD Connection
	 * @param propName
	 *            name of the property
	 * @param value
	 *            value of the property
	 * @return was sysProp Updated
	 * @exception CMException
	 *                if a persistence error occurs
	 */
	public static boolean updateSysProp(CMDbConnection con, String propName,
			String value) throws CMException
	{
		boolean successful = false;
		try
		{
			CMDbStoreNonObjectUpdateDef updateDef = new CMDbStoreNonObjectUpdateDef(
					"CMSYSPROPS", SYSPROP_KEY);
			updateDef.addColumn(SYSPROP_VALUE, value);
			// Updated is true only when at least one row changed; a missing property gives false.
			successful = updateDef.execute(con," where " + sysPropWhereClause_,
					new CMDbProperty[] { SYSPROP_VALUE },
					new Object[] { propName }) > 0;
		}
		catch (SQLException ex)
		{
			CMDbStoreExceptionUtil.handleSQLException(con, ex,
					"cmStoreUnexpectedErrDeleteObjs");
		}
		return successful;
	}

	/**
	 * Initializes the mechanism for the persistent table CMSYSPROPS.
	 * 
	 * @param con
	 *            a JDBC connection
	 * @exception CMException
	 *                if a persistence error occurs
	 */
	public static void initializeSysPropTable(Connection con) throws CMException
	{
		try
		{
			SYSPROP_KEY = new CMDbProperty(con, SYSPROP_KEYDEF);
			SYSPROP_VALUE = new CMDbProperty(con, SYSPROP_VALUEDEF);

			boolean ciWrap = false;
			StringBuffer whereClause = new StringBuffer(1024);

			// Case-sensitive databases compare against a CI_ column and the upper-cased key, so
			// lookups ignore case.
			if (CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive())
			{
				whereClause.append("CI_");
				ciWrap = true;
			}

			whereClause.append(SYSPROP_KEY.getColumn(0).getName()); // Use the
																	// COLUMN
																	// name not
																	// column
																	// description
			// Some database types need the bound key cast before upper()
			if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2)
				whereClause.append("=upper(cast(? as varchar(4000)))");
			else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
				whereClause.append("=upper(cast(? as lvarchar(4000)))");
			else
				whereClause.append(ciWrap ? "=UPPER(?)" : "=?");
			// Stays unset when initialization fails, which is only logged, so later queries would
			// be built from a null clause.
			sysPropWhereClause_ = whereClause.toString();
		}
		catch (Exception ex)
		{
			CMIndications.logException(ex);
		}
	}

	public static void setProperty(CMDbConnection con, String name, String value)
			throws CMException
	{
		try
		{
			// Delete then add inside one transaction gives upsert behaviour; any failure before
			// commit is rolled back in finally.
			con.beginTransaction();
			deleteSysProp(con, name);
			addSysProp(con, name, value);
			con.commitTransaction();
		}
		catch (SQLException e)
		{
			CMDbStoreExceptionUtil.handleSQLException(con, e,
					"cmStoreUnexpected");
		}
		finally
		{
			// Still in a transaction here means commit was not reached.
			if (con.inTransaction())
			{
				try
				{
					con.rollbackTransaction();
				}
				catch (Exception e)
				{
				} // Not expected
			}
		}
	}
}
