package com.norbevia.cm.server;

import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.util.CMIPFData;

import java.util.ArrayList;

/**
 * Holds information about the IPF operation currently being performed.
 * 
 * This class is intended to retain information regarding the IPF operation currently being performed.
 * Subsystems involved in the performance of the IPF operation may add audit entries here.  The IPF
 * operation is taken from the current execution context each time an entry is added.
 */
public class AuditContext
{
	/**
	 * Entries accumulate until clear() is called. getEntries returns this list itself, so holders
	 * of it also see later additions.
	 */
	private ArrayList<CMIPFData> entries = new ArrayList<CMIPFData>();

	public AuditContext()
	{
	}

	/**
	 * Each entry is tagged with the IPF operation current in the execution context at the time of
	 * this call. Entries added under different operations each keep their own operation.
	 */
	public void add(int cmid, CMObjectClass objectClass) throws CMException
	{
		String cachePath = getNameOnlyPath(cmid);
		entries.add(new CMIPFData(CMExecutionContext.get().getIPFOperation(), cachePath,
		                          objectClass.getName()));
	}

	/**
	 * Resolves the path through the current store's cache, searching the cache search locales.
	 */
	public String getNameOnlyPath(int storeID) throws CMException
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		return ctx.getStore().getCache().CMCacheGetNameOnlyPath(storeID, CMDbStoreCacheUtil.getCacheSearchLocales());
	}

	public ArrayList<CMIPFData> getEntries()
	{
		return entries;
	}

	public void clear()
	{
		entries.clear();
	}
}
