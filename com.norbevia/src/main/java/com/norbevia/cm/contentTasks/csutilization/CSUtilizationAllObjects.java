/*
 * Builds a per-object utilization report. It collects each object's store id, adds up its size
 * from the property tables and from OutputDataPropSizer, then looks the objects up in the store in
 * batches to write tenant, name, class, sizes and store ids. Every step in process runs on one
 * connection. Except on Oracle, that connection is switched to read-uncommitted isolation and then
 * restored in a finally block. cmidToContainer is the state the steps share: the first query
 * creates its entries, and later steps only add to entries already there.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMEnvironment;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CSUtilizationAllObjects implements CSUtilizationProcessor {
	
	/**
	 * Running totals for one object. size collects property-table sizes and output sizes not
	 * flagged as EOS, and eosSize collects output sizes flagged as EOS.
	 */
	private static class SizeContainer {
		private long size;
		private long eosSize;
		private InternalStoreId storeId;
		
		private SizeContainer(String storeIdString) {
			this.storeId = new InternalStoreId(storeIdString);
		}
		
		private void incrementSize(long delta) {
			size += delta;
		}
		
		private void incrementEosSize(long delta) {
			eosSize += delta;
		}
	}
	
	/**
	 * The order here must match the argument order of writer.write in queryAndOutputObjects.
	 */
	private final static String[] HEADERS = new String[] { "tenantID", "objectName", "objectClass", "size (bytes)",
			"size in EOS (bytes)", "storeID", "parentStoreID" };

	private CMDbStore store;
	private TenantRegistry tenantRegistry;
	private ContentStoreUtilizationConfiguration configuration;
	/**
	 * Keyed by cmid. It is created once in the constructor.
	 */
	private Map<Integer, SizeContainer> cmidToContainer;
	/**
	 * Set by setDirtyReadIsolation and read back by resetIsolation. It is left untouched on
	 * Oracle.
	 */
	private int savedIsolationLevel;
	
	public CSUtilizationAllObjects(CMDbStore store) {
		this.store = store;
		this.tenantRegistry = store.getTenantRegistry();
		this.cmidToContainer = new HashMap<>();
	}

	@Override
	public void configure(ContentStoreUtilizationConfiguration config) {
		this.configuration = config;
	}

	@Override
	public void process(UtilizationWriter writer) throws CMException {
		writer.setHeaders(HEADERS);
		
		CMDbConnection connection = store.getConnection();
		// This call comes before the try, so if it throws, resetIsolation is not called.
		setDirtyReadIsolation(connection);
		try {
			AllObjectsCmidAndStoreId query = createAllObjectsQuery(configuration.getTenantFilter());
			query.execute(connection, new AllObjectsCmidAndStoreId.AllObjectQueryListener() {
				@Override
				public void foundObject(int cmid, String storeId) {
					// A repeated cmid replaces the earlier container, so the last store id read
					// for that object is the one kept.
					cmidToContainer.put(cmid, new SizeContainer(storeId));					
				}
			});
			
			Map<String, List<String>> ignoredColumns = new HashMap<>();
			// DATAPROP in CMDATA is left out of the table sizes.
			ignoredColumns.put("CMDATA", Collections.singletonList("DATAPROP"));
			AllTablesCmidSize sizer = createTableSizer(configuration.getTenantFilter(), ignoredColumns);
			sizer.calculate(new AllTablesCmidSize.SizedListener() {
				@Override
				public void sized(int cmid, long size) {
					SizeContainer container = cmidToContainer.get(cmid);
					// Sizes for cmids the first query did not return are ignored.
					if (container != null) {
						container.incrementSize(size);
					}					
				}
			});
			
			OutputDataPropSizer outputSizer = createOutputDataPropSizer();
			outputSizer.execute(connection, new OutputDataPropSizer.OutputDataPropSizerListener() {
				@Override
				public void sized(int cmid, long size, boolean isEosSize) {
					SizeContainer container = cmidToContainer.get(cmid);
					if (container != null) {
						if (isEosSize) {
							container.incrementEosSize(size);
						} else {
							container.incrementSize(size);
						}
					}					
				}
			});
			
			produceFinalResult(writer, cmidToContainer);
		}
		finally {
			resetIsolation(connection);
		}
	}
	
	private File produceFinalResult(UtilizationWriter writer, Map<Integer, SizeContainer> sizes) throws CMException {
		File resultFile = new File(CMEnvironment.getCRNLogsDir(), "cmUtilization_" + String.valueOf(CMDateUtils.getUTCTime()) + ".csv");
		try {
			// Store ids are looked up 16 at a time. For example, 40 objects give batches of 16, 16
			// and 8, and the last batch is flushed by the leftover check after the loop.
			final int bufferSize = 16;
			List<InternalStoreId> buffer = new ArrayList<>(bufferSize);
			for(SizeContainer container:sizes.values()) {
				buffer.add(container.storeId);
				if (buffer.size() >= bufferSize) {
					queryAndOutputObjects(writer, buffer, sizes);
					buffer.clear();
				}
			}
			if (!buffer.isEmpty()) {
				queryAndOutputObjects(writer, buffer, sizes);
			}
		} 
		finally {
			// The writer is closed even if a batch lookup fails.
			writer.close();
		}
		return resultFile;
	}

	private void queryAndOutputObjects(UtilizationWriter writer, List<InternalStoreId> buffer, Map<Integer, SizeContainer> sizes) throws CMException {
		boolean hasTenantFilter = configuration.hasTenantFilter();
		Set<Integer> tenantIds = configuration.getTenantFilterAsSet();
		CMStoreQueryResults result = null;
		try {
			final CMProperty[] noProperties = new CMProperty[0];
			// Locks on the batch are taken before the query and released in the finally block,
			// together with the result set.
			store.getLockManager().requestLocks(buffer, 10);
			result = store.executeQuery(buffer, noProperties, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
			while (result.next()) {
				int objectId = result.getObjectID();
				SizeContainer container = sizes.get(objectId);
				// Results for objects that were never measured are skipped.
				if (container == null) {
					continue;
				}
				int tenantIdInt = result.getTenantID();
				// hasTenantFilter is tested first, so contains is never called on the null set
				// returned when there is no filter.
				if(hasTenantFilter && !tenantIds.contains(tenantIdInt)) {
					continue;
				}
				String tenantId = tenantRegistry.getTenantIdStringFromInt(tenantIdInt);
				// The printed store ids come from the store cache by object id, not from the
				// SizeContainer.
				String storeId = store.getCache().CMCacheGetStoreId(objectId, true);
				String parentStoreId = store.getCache().CMCacheGetStoreId(result.getParentObjectID(), true);
				writer.write(tenantId, result.getName(), result.getObjectClass().getName(), String.valueOf(container.size), String.valueOf(container.eosSize), storeId, parentStoreId); 
			}
		} catch (IOException e) {
			// An IOException from writer.write is wrapped in a CMException.
			throw new CMException(e);
		} finally {
			if (result != null) {
				result.release();
			}
			store.getLockManager().releaseLocks();
		}	
	}

	private void resetIsolation(CMDbConnection connection) throws CMException {
		try {
			// The level is only saved and restored when the DBMS is not Oracle, matching
			// setDirtyReadIsolation.
			if (CMDbConnection.getDbmsInfo().getDbms() != CMDbConnection.DBMS_ORACLE) {
				connection.getConnection().setTransactionIsolation(savedIsolationLevel);
			}
		} catch (SQLException e) {
			throw new CMException(e);
		}		
	}

	private void setDirtyReadIsolation(CMDbConnection connection) throws CMException {
		try {
			if (CMDbConnection.getDbmsInfo().getDbms() != CMDbConnection.DBMS_ORACLE) {
				// The current level is saved first so resetIsolation can put it back.
				savedIsolationLevel = connection.getConnection().getTransactionIsolation();
				connection.getConnection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
		} catch (SQLException e) {
			throw new CMException(e);
		}
	}

	/**
	 * These protected factories let a subclass supply its own query, sizer and output sizer.
	 */
	protected OutputDataPropSizer createOutputDataPropSizer() {
		return new OutputDataPropSizer(configuration.getTenantFilter());
	}
	
	protected AllTablesCmidSize createTableSizer(int[] tenantIdFilter, Map<String, List<String>> ignoredColumns) {
		return new AllTablesCmidSize(store, tenantIdFilter, ignoredColumns);
	}

	protected AllObjectsCmidAndStoreId createAllObjectsQuery(int[] tenantIdFilter) {
		return new AllObjectsCmidAndStoreId(tenantIdFilter);
	}
}
