/*
 * Reads the cleanup run options from a CleanupTask into plain fields and rejects invalid
 * combinations by throwing CMException with a message key. parseAndValidateRunOptions must run
 * before any getter is used, because the getters only return the parsed fields. When options are
 * absent, the audit level becomes "minimal" and both boolean options become false.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.ArchivingUtil;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;

public class CleanupTaskRunOptions {
	private String contentTaskObjectSearchPath;
	private CMRetentionRuleArray retentionRules;
	private ArrayList<String> taskContextSearchPaths;
	private String auditLevel;
	private boolean updateContextObjects;
	private boolean doNotWriteToRepository;

	public void parseAndValidateRunOptions(CleanupTask task) throws CMException{
		// Order matters. Retention rules are parsed before validateUpdateContextObjectRunOptions,
		// which needs them, and each validation sees only the options parsed before it.
		parseContentTaskObjectRunOption(task);
		validateContentTaskObjectRunOption();
		parseContextRunOption(task);
		validateContextRunOption();
		parseRetentionRulesRunOption(task);
		parseAuditLevelRunOption(task);
		validateAuditLevelRunOption();
		parseUpdateContextObjectRunOptions(task);
		validateUpdateContextObjectRunOptions();
		parseDoNotWriteToRepository(task);
		validateDoNotWriteToRepository();
	}
	
	private void parseContentTaskObjectRunOption(CleanupTask task){
		// Null when objectPath is absent, which makes CleanupTask skip collecting protected
		// objects.
		contentTaskObjectSearchPath = (String) task.getRunOptionValue("objectPath");
	}
	
	private void validateContentTaskObjectRunOption(){
	}
	
	private void parseContextRunOption(CleanupTask task) throws CMException{
		taskContextSearchPaths = task.getTaskContext(ContentTaskOption.cleanupContentContext);
	}
	
	private void validateContextRunOption() throws CMException{
		// At least one context search path is required, and null and empty are rejected in the
		// same way.
		if ((taskContextSearchPaths == null) || (taskContextSearchPaths.size() == 0)){
			throw new CMException("cmInvalidRunOption", new CMException.Parm("Name", ContentTaskOption.cleanupContentContext.name()));
		}
	}

	private void parseRetentionRulesRunOption(CleanupTask task) throws CMException{
		String retentionsOption = (String) task.getRunOptionValue(ContentTaskOption.cleanupContentRetentionRules);
		// When the option is missing, retentionRules keeps its current value, which is null on a
		// new instance. CleanupTask then adds no retention classes.
		if (retentionsOption == null){
			return;
		} 
		XMLElement retentionsElement =  CMXMLUtils.convertXMLString2XMLElement(retentionsOption);
		// The rule array is read from the first child of the parsed element, not from the root
		// element itself.
		retentionsElement = retentionsElement.getChild(0);
		retentionRules = RequestHandler.parseRetentionRuleArray( task.getStore().getObjectClasses(), retentionsElement, ContentTaskOption.cleanupContentRetentionRules.name()); 
	}

	private void parseUpdateContextObjectRunOptions(CleanupTask task) throws CMException{
		updateContextObjects = false;
		// Read as a boolean only when the option is present, so a missing option stays false.
		if (task.hasOption(ContentTaskOption.cleanupContentUpdateContextObjects)){
			updateContextObjects = task.isBooleanOptionOn(ContentTaskOption.cleanupContentUpdateContextObjects);
		}
	}
	
	private void validateUpdateContextObjectRunOptions() throws CMException{
		// Example: updateContextObjects set to true with zero retention rules throws, while true
		// with one rule passes.
		if (updateContextObjects && ((retentionRules == null) || (retentionRules.getSize()<=0))){
			throw new CMException("cmCleanupContentUpdateContextObjectsWithNoRetentions");
		}
	}
	
	private void parseDoNotWriteToRepository(CleanupTask task) throws CMException{
		doNotWriteToRepository = false;
		if (task.hasOption(ContentTaskOption.cleanupContentDoNotWriteToRepository)){
			doNotWriteToRepository = task.isBooleanOptionOn(ContentTaskOption.cleanupContentDoNotWriteToRepository);
		}
	}
	
	private void validateDoNotWriteToRepository() throws CMException{
		// Repository writing is the default, so this check runs unless the do-not-write option is
		// explicitly on.
		if ((doNotWriteToRepository == false) && (!isRepositoryIntegrationInstalled())){
			throw new CMException("cmRequiredComponentNotInstalled", new CMException.Parm("Component", "repositoryIntegration"));
		}
	}

	/**
	 * Protected so a subclass can answer without ArchivingUtil.
	 */
	protected boolean isRepositoryIntegrationInstalled(){
		ArchivingUtil archivingUtil = new ArchivingUtil();
		return archivingUtil.isRepositoryIntegrationInstalled();
	}
		
	private void parseAuditLevelRunOption(CleanupTask task) throws CMException{
		// Read by option name as a string. It is null when unset, and the validate step that
		// follows fills in the default.
		auditLevel = task.getTaskStringOptionValue(ContentTaskOption.cleanupContentAuditLevel.name());
	}
	
	private void validateAuditLevelRunOption(){
		if (auditLevel == null) {
			auditLevel = "minimal";
		}
	}
	public CMRetentionRuleArray getRetentionRules(){
		return retentionRules;
	}
	
	public String getContentTaskObjectSearchPath(){
		return contentTaskObjectSearchPath;
	}
	
	public String getAuditLevel(){
		return auditLevel;
	}
	
	public ArrayList<String> getTaskContextSearchPaths(){
		return taskContextSearchPaths;
	}
	
	public boolean isUpdateContextObjectsSpecified(){
		return updateContextObjects;
	}
	
	public boolean isDoNotWriteToRepositorySpecified(){
		return doNotWriteToRepository;
	}
}
