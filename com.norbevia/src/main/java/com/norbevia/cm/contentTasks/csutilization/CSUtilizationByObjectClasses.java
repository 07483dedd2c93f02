/*
 * Writes one report row per tenant and object class, with the instance count, size and EOS size.
 * For each object class the store knows, it looks up the class's tables in the metadata classes
 * map, keyed by class id as a string, and skips classes that have none. Per-tenant totals come
 * from ObjectSizeByTenant, or from a new OutputSizeByTenant for the OUTPUT class. configure must
 * run before process, because the size tasks are built with the tenant filter it stores. The
 * writer is closed when process ends, even on failure.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreMetadataUtil;
import com.norbevia.cm.dbstore.ObjectSizeByTenant;
import com.norbevia.cm.dbstore.OutputSizeByTenant;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMTenantCountSizeInfo;
import com.norbevia.cm.server.CMException;

import java.io.IOException;
import java.util.Map;
import java.util.SortedSet;

public class CSUtilizationByObjectClasses implements CSUtilizationProcessor {

	private static final String[] HEADERS = new String[] { "tenantID", "objectClass", "instance count", "size (bytes)",
			"size in EOS (bytes)" };
	private CMDbStore store;
	private TenantRegistry registry;
	private int[] tenantIds;
	
	public CSUtilizationByObjectClasses(CMDbStore store) {
		this.store = store;
		this.registry = store.getTenantRegistry();
	}

	@Override
	public void configure(ContentStoreUtilizationConfiguration config) {
		tenantIds = config.getTenantFilter();
	}

	@Override
	public void process(UtilizationWriter writer) throws CMException {
		writer.setHeaders(HEADERS);
		Map<String, SortedSet<String>> tables = CMDbStoreMetadataUtil.getClassesMap();
		CMObjectClass[] allClasses = store.getObjectClasses().getAllClasses();
		// Passed to outputSizes by value, so the tenant that method assigns never comes back to
		// this variable.
		String tenantOperatingOn = null;
		try {
			ObjectSizeByTenant executable = createSizeExecutable();
			for (CMObjectClass objectClass : allClasses) {
				// Skip classes we can't map to a set of tables
				SortedSet<String> tablesForClass = tables.get(String.valueOf(objectClass.getID()));
				if (tablesForClass != null) {
					Map<Integer, CMTenantCountSizeInfo> sizes;
					// OUTPUT uses its own sizing task, and a new one is created each time this
					// class is reached.
					if (objectClass.equals(CMObjectClass.OUTPUT)) {
						OutputSizeByTenant outputTask = createOutputObjectSizeTask();
						sizes = outputTask.calculate(tablesForClass, objectClass);
					}
					else {
						sizes = executable.calculate(tablesForClass, objectClass);
					}
					outputSizes(writer, tenantOperatingOn, sizes);
				}
			}
		}
		finally {
			writer.close();
		}
	}

	private void outputSizes(UtilizationWriter writer, String tenantOperatingOn, Map<Integer, CMTenantCountSizeInfo> sizes) throws CMException {
		// A null result from calculate writes nothing.
		if (sizes != null) {
			try {
				for (CMTenantCountSizeInfo info : sizes.values()) {
					// Kept in a variable so the error below can name the file for the tenant being
					// written.
					tenantOperatingOn = registry.getTenantIdStringFromInt(info.getTenantId());
					writer.write(tenantOperatingOn, info.getClassName(), String.valueOf(info.getCount()), String.valueOf(info.getSize()),
							String.valueOf(info.getSizeInEOS()));
				}
			} catch (IOException e) {
				// The write failure is logged with the tenant's file name and then rethrown.
				CMException exception = new CMException(e, "fileWriteError", 
						new CMException.Parm[] { new CMException.Parm("file", writer.getFileNameForTenant(tenantOperatingOn)) });
				CMIndications.logException(exception);
				throw exception;
			}
		}
	}

	protected OutputSizeByTenant createOutputObjectSizeTask() {
		return new OutputSizeByTenant(store, tenantIds);
	}

	protected ObjectSizeByTenant createSizeExecutable() {
		return new ObjectSizeByTenant(store, tenantIds);
	}

}
