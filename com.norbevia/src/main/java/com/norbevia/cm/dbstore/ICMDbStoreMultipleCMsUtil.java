/*
 * Declares the database operations for coordinating several content manager instances that share
 * one database. These cover taking and releasing a database lock, reading and setting the
 * requested, negotiated and highest-capacity active instance names, setting and clearing
 * heartbeats, recording capacity, suspending the active instance, and keeping content manager
 * service defaults unique. Most methods act on a connection or statement supplied by the caller
 * and report failures as CMException. Only getRunningContentStoreName() and resetDispatcherState()
 * take no arguments, and checkCMLockConsistency reports problems as a configuration exception.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public interface ICMDbStoreMultipleCMsUtil
{
	/**
	 * checkExisting is passed in by the caller and decides how an existing lock is handled; the
	 * boolean reports whether the lock was taken.
	 */
	public abstract boolean lockDatabase( CMDbConnection con, boolean checkExisting ) throws CMException;

	public void releaseDatabaseLock(CMDbConnection con, String myCMName, boolean doInsert) throws CMException;

	public boolean updateNegotiatedActiveCM(CMDbConnection con, String myCMName) throws CMException;
	
	public String getNegotiatedActiveCM(CMDbConnection con) throws CMException;
	public String getRequestedActiveCM(CMDbConnection con) throws CMException;
	public String getHighestCapacityCM(CMDbConnection con) throws CMException;
	public boolean setRequestedActiveCM(CMDbConnection con, String cmName) throws CMException;
	
	public void addedContententManagerService( final CMDbConnection con,
			final int objectID,
			final String name,
			final Object defaultVal )
	throws CMException;


	public void makeUniqueDefaultContentManagerService(
			  final CMDbConnection con,
			  final int parentID,
			final String name)
	throws CMException;


	public void makeUniqueDefaultContentManagerService(
			final CMDbConnection con)
	throws CMException;

	public void updatedDispatcherPath(final CMDbConnection con,
								final String oldName,
								final String newName)
	throws CMException;


	public boolean clearAllHeartbeats( CMDbConnection con ) throws CMException;
	public void setHeartbeat( CMDbConnection con, String cmName ) throws CMException;
	public boolean clearHeartbeat( CMDbConnection con, String cmName ) throws CMException;


	// capacity specific
	public PreparedStatement createUpdateCapacityStatement(CMDbConnection con) throws CMException;
	public void executeUpdateCapacityStatement(PreparedStatement stmt, String cmName, Double dCapacity) throws CMException;
	/**
	 * Deletes capacity entries by object ID and throws SQLException directly, unlike the other
	 * methods.
	 */
	public void executeDeleteCapacityStatement(Statement stmt, int[] ids) throws SQLException;
	// accessing the running ContentStore (the CM)
	public String getRunningContentStoreName();

	public String getRunningContentStoreName(CMDbConnection con) throws CMException;
	public void checkCMLockConsistency(CMDbConnection con)
	throws CMConfigurationException;
	
	public void activeCMIsSuspended(CMDbConnection con, boolean suspended) throws CMException;
	public boolean isActiveCMSuspended( CMDbConnection con ) throws CMException;
	
	public void resetDispatcherState() throws CMException;

}
