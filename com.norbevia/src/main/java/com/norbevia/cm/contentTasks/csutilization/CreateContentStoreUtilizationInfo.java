/*
 * Content task that produces the utilization report. The constructor takes an explicit
 * configuration or parses one from the createContentStoreUtilizationInfo run option. It then
 * creates a single-file or per-tenant CSV writer in the logs directory. execute requires an
 * administrator and returns early when the filter named no known tenant. Otherwise it chooses a
 * per-object or per-class processor from the granularity, runs it, and reports each written file
 * name as an info message.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.contentTasks.Task;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMEnvironment;

import java.util.List;
import java.util.Map;

public class CreateContentStoreUtilizationInfo extends Task {

	private ContentStoreUtilizationConfiguration configuration;
	private TenantRegistry registry;
	private UtilizationWriter writer;

	public CreateContentStoreUtilizationInfo(CMStore store, Map<String, Object> runOptions) throws CMException {
		this(store, runOptions, null);
	}
	
	@Override
	public Lock getLock() {
		return new LockNoOp();
	}
	
	public CreateContentStoreUtilizationInfo(CMStore store, Map<String, Object> runOptions, ContentStoreUtilizationConfiguration configuration) throws CMException {
		super(store, runOptions);
		this.registry = store.getTenantRegistry();
		if (configuration == null) {
			this.configuration = ContentStoreUtilizationConfiguration.parse(registry, getRunOptionValue(ContentTaskOption.createContentStoreUtilizationInfo).toString());
		} else {
			this.configuration = configuration;
		}
		
		// The writer is created after the configuration is set, because its type depends on
		// isFilePerTenant.
		this.writer = createUtilizationWriter();
	}

	protected UtilizationWriter createUtilizationWriter() {
		if (configuration.isFilePerTenant()) {
			return new PerTenantUtilizationWriter(CMEnvironment.getCRNLogsDir(), "cmUtilization", "csv");
		} 
		return new SingleFileUtilizationWriter(CMEnvironment.getCRNLogsDir(), "cmUtilization", "csv");
	}

	@Override
	public void initialize() throws CMException {
		// no initialization required
	}

	@Override
	public void execute() throws CMException {
		if (!CMExecutionContext.get().getCurrentUserIsAdministrator()) {
			throw new CMException("cmMustBeSysAdmin");
		}

		if (configuration.hasFilterAllFilter()) {
			// An empty filter means none of the named tenants exist, so no processor runs and no
			// file is reported.
			return;
		}
		
		CSUtilizationProcessor utilizationProcessor = createUtilizationProcessor();
		utilizationProcessor.configure(configuration);
		utilizationProcessor.process(writer);
		// File names are read after process, which closes the writer in both processors.
		List<String> fileNames = writer.getFileNames();
		for(String fileName:fileNames) {
			reportError("csUtilizationSavedTo", "info", new CMException.Parm[] { new CMException.Parm("fileName", fileName) });
		}
	}

	protected CSUtilizationProcessor createUtilizationProcessor() {
		if (configuration.getGranularity().equals(ContentStoreUtilizationConfiguration.Granularity.perObject)) {
			// Both processors need a CMDbStore, so the task's store is cast to that type.
			return new CSUtilizationAllObjects((CMDbStore)getStore());
		}
		return new CSUtilizationByObjectClasses((CMDbStore)getStore());
	}

}
