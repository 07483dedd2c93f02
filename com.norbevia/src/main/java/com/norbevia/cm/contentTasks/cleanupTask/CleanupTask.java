/*
 * Runs a content cleanup over one or more search paths taken from the run options. initialize must
 * run first: it parses the options, builds the shared CleanupTaskContext, records history objects
 * under the objectPath option as protected, and prepares the action builder. execute then walks
 * every context path. It expands "/" into selected children of the root plus the children of
 * /content and /directory. It runs an action on each part, then reports and resets the error
 * reporter's counters after that part. The succeeded flag starts true and is only lowered, either
 * by a CMException or by the reporter signalling an error.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.contentTasks.IRunnableErrorsReporter;
import com.norbevia.cm.contentTasks.Task;
import com.norbevia.cm.contentTasks.actions.ITaskActionBuilder;
import com.norbevia.cm.contentTasks.actions.ObjectTaskActionBuilder;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.properties.ICMObjectClasses;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CleanupTask extends Task {

	private static final String DIRECTORY_CLASS_NAME = "directory";
	private static final String CONTENT_CLASS_NAME = "content";
	private static final String ROOT_SEARCH_PATH = "/";
	private static final String ROOT_CLASS_NAME = "root";
	private static final String CONFIGURATION_CLASS_NAME = "configuration";
	/**
	 * Kept along with the plain store given to the superclass, so the task context can give the
	 * lock manager to the filters.
	 */
	private final IStoreWithLockManager store;
	private TaskErrorReporter taskErrorReporter;
	private ContentObjectSelectionRuleFactory ruleFactory;
	private IContentFilterFactory filterFactory;
	private CleanupTaskContext taskContext;
	private CleanupTaskRunOptions cleanupTaskRunOptions;
	private ITaskActionBuilder actionBuilder;

	public CleanupTask(IStoreWithLockManager storeWithLockManager, Map<String, Object> runOptions) {
		super(storeWithLockManager.getStore(), runOptions);
		this.store = storeWithLockManager;
	}
	
	public Lock getLock() {
		return new LockNoOp();
	}

	public IRunnableErrorsReporter getErrorsReporter(){
		return taskErrorReporter;
	}
	
	/**
	 * Must be called after initialize, because it reads the audit level from cleanupTaskRunOptions
	 * and registers the wrapper on taskContext, and initialize creates both. getErrorsReporter
	 * returns this wrapper, not the reporter passed in.
	 */
	public void setErrorsReporter(IRunnableErrorsReporter errorsReporter){
		super.setErrorsReporter(errorsReporter);
		taskErrorReporter = new TaskErrorReporter(super.getErrorsReporter());
		taskErrorReporter.setAuditLevel(cleanupTaskRunOptions.getAuditLevel());
		taskContext.addTaskErrorReporter(taskErrorReporter);
	}

	public void execute() throws CMException {
		// Sets the flag to true before any path runs, so a failure from an earlier call does not
		// carry over.
		setSucceeded(true);
		executeForContextObjects();
	}

	@Override
	public void initialize() throws CMException {
		// Option parsing must come before addProtectedObjectsToTaskContext, which reads
		// objectPath, and before createActionBuilder, which reads the retention rules and the two
		// flags. taskContext and both factories must exist before protected objects are gathered.
		cleanupTaskRunOptions = createCleanupTaskRunOptions();
		filterFactory = createFilterFactory();
		ruleFactory = new ContentObjectSelectionRuleFactory(getStore()	.getObjectClasses());
		taskContext = createTaskContext();
		parseAndValidateRunOptions();
		addProtectedObjectsToTaskContext();
		actionBuilder = createActionBuilder();
		actionBuilder.initialize();
	}

	/**
	 * Protected factory hook so a subclass can supply its own options parser.
	 */
	protected CleanupTaskRunOptions createCleanupTaskRunOptions() {
		return new CleanupTaskRunOptions();
	}

	protected IContentFilterFactory createFilterFactory() {
		return new ContentFilterFactory();
	}

	/**
	 * Runs only after option parsing and passes the update-context-objects and do-not-write flags
	 * straight through.
	 */
	protected ITaskActionBuilder createActionBuilder() {
		return new ObjectTaskActionBuilder(taskContext, getRetentionRules(),
				ruleFactory, filterFactory, cleanupTaskRunOptions.isUpdateContextObjectsSpecified(), isDoNotWriteToRepositorySpecified());
	}

	private void execute(String searchPath) {
		IContentObjectAction action = actionBuilder.createActionForOptions();
		try {
			action.execute(searchPath);
			setSucceededFlag();
		} catch (CMException ex) {
			setSucceeded(false);
		}
	}

	private void setSucceededFlag() {
		// Only lowers the flag. Once it is false it stays false, and a clean part cannot set it
		// back to true.
		if(isSucceeded()){
			setSucceeded(!taskErrorReporter.isError());
		}
	}

	private void reportTotalsAndResetCounters(String searchPath) throws CMException{
		// Counters are reset after each part, so totals are reported for each split path rather
		// than added up across parts.
		taskErrorReporter.reportTotalSuccessAndError(searchPath);
		resetCounters();
	}

	private void resetCounters(){	
		taskErrorReporter.resetErrorsCounter();
		taskErrorReporter.resetSuccessCounter();
	}
	
	private void parseAndValidateRunOptions() throws CMException {
		cleanupTaskRunOptions.parseAndValidateRunOptions(this);
	}

	private CleanupTaskContext createTaskContext() {
		CleanupTaskContext taskContext = new CleanupTaskContext();
		taskContext.addTaskSecurityContext(new TaskSecurityContext(32768));
		taskContext.addStoreWithLockManager(store);
		taskContext.addRepositoryRules(new RepositoryRulesTempCache());
		return taskContext;
	}

	private void addProtectedObjectsToTaskContext() throws CMException {
		// Runs only when an objectPath option was given. Otherwise no protected map is added to
		// the context at all.
		if (cleanupTaskRunOptions.getContentTaskObjectSearchPath() != null) {
			HashMap<String, String> protectedObjects = new HashMap<String, String>();
			ContentObjectSelectionRule historiesRule = ruleFactory.createObjectClassSelectionRule(getHistoryClassName());
			// For a ContentObjectSelectionRule the factory returns a DescendantsContentFilter.
			IContentFilter historiesFilter = filterFactory.createFilterForRule(historiesRule, taskContext);
			IContentObjectSet histories = historiesFilter.getObjects(cleanupTaskRunOptions.getContentTaskObjectSearchPath());
			while (histories.next()) {
				String searchPath = histories.getSearchPath();
				// Key and value are both the search path, so the map works as a lookup set and
				// duplicate paths collapse into one entry.
				protectedObjects.put(searchPath, searchPath);
			}
			taskContext.addProtectedObjects(protectedObjects);
		}
	}
		
	/**
	 * Protected hook so a subclass can protect a different class.
	 */
	protected String getHistoryClassName(){
		return CMObjectClass.HISTORY.getName();
	}

	private void executeForContextObjects() throws CMException {
		ArrayList<String> taskContextSearchPaths = cleanupTaskRunOptions.getTaskContextSearchPaths();
		Iterator<String> it = taskContextSearchPaths.iterator();
		while(it.hasNext()){
			String contextSearchPath = it.next();
			// A context of exactly "/" expands into many parts. Any other path runs as a single
			// part.
			ArrayList<String> splitContextSearchPaths = splitContext(contextSearchPath);
			Iterator<String> itSplit = splitContextSearchPaths.iterator();
			while(itSplit.hasNext()){
				String splitContextSearchPath = itSplit.next();
				execute(splitContextSearchPath);
				reportTotalsAndResetCounters(splitContextSearchPath);
			}
		}
	}

	private ArrayList<String> splitContext(String contextSearchPath) throws CMException{
		if(isEntireContentStore(contextSearchPath)){
			return getEntireContentStoreParts();
		}
		ArrayList<String> searchPaths = new ArrayList<String>();
		searchPaths.add(contextSearchPath);
		return searchPaths;
	}
	
	private ArrayList<String> getEntireContentStoreParts() throws CMException{
		ArrayList<String> partsArray = new ArrayList<String>();
		Set<CMObjectClass> selectableObjectClasses = new HashSet<CMObjectClass>();
		// Selectable classes come from the retention rules when any were given, plus archivable
		// version classes unless repository writing is turned off. The HashSet keeps only one copy
		// of a class that appears twice, for example in two rules.
		if (getRetentionRules() != null) {
			selectableObjectClasses.addAll(Arrays.asList(getRetentionRulesObjectClasses()));
		}
		if (isArchivalRequired()) {
			selectableObjectClasses.addAll(getObjectClasses().getArchivableVersionClasses());
		}
		
		CMObjectClasses objectClasses = getStore().getObjectClasses();
		
		// Content, directory and configuration are excluded from the root query. Content and
		// directory are covered below by listing their own children.
		CMObjectClass[] excludeClasses = new CMObjectClass[3];
		excludeClasses[0] = objectClasses.getClassByName(CONTENT_CLASS_NAME);
		excludeClasses[1] = objectClasses.getClassByName(DIRECTORY_CLASS_NAME);
		excludeClasses[2] = objectClasses.getClassByName(CONFIGURATION_CLASS_NAME);
		
		CMObjectClass[] parentClasses = new CMObjectClass[1];
	    parentClasses[0] = objectClasses.getClassByName(ROOT_CLASS_NAME);
		
		IContentObjectSelectionRule rule = ruleFactory.createSelectionRuleForAscendantClasses(
				new ArrayList<CMObjectClass>(selectableObjectClasses).toArray(new CMObjectClass[selectableObjectClasses.size()]),
				parentClasses,
				excludeClasses);

		addSearchPathsForRule(partsArray, rule, ROOT_SEARCH_PATH);
		
		// An empty predicate leaves the child query unrestricted, so every child of /content and
		// of /directory becomes a separate part.
		IContentObjectSelectionRule noPredicateRule = new ContentObjectSelectionRule("");
		addSearchPathsForRule(partsArray, noPredicateRule, "/"	+ CONTENT_CLASS_NAME);
		addSearchPathsForRule(partsArray, noPredicateRule, "/" + DIRECTORY_CLASS_NAME);
		return partsArray;
	}

	/**
	 * Protected so a subclass can change how parts are gathered. Matches are appended to the
	 * caller's list.
	 */
	protected void addSearchPathsForRule(ArrayList<String> partsArray, IContentObjectSelectionRule rule, String parentSearchPath) throws CMException{
		IContentFilter filter = filterFactory.createChildrenContentFilter(rule, taskContext);
		IContentObjectSet objects = filter.getObjects(parentSearchPath);
		while(objects.next()){
			partsArray.add(objects.getSearchPath());
		}
	}
	
	private boolean isEntireContentStore(String contextSearchPath) {
		return contextSearchPath.equalsIgnoreCase("/");
	}

	private CMRetentionRuleArray getRetentionRules() {
		return cleanupTaskRunOptions.getRetentionRules();
	}

	private CMObjectClass[] getRetentionRulesObjectClasses() {
		// Assumes the retention rules are non-null, which the only caller checks first. Entry i
		// holds the object class of rule i.
		CMObjectClass[] retentionRulesObjectClasses = new CMObjectClass[getRetentionRules().getSize()];
		for (int i = 0; i < getRetentionRules().getSize(); i++) {
			CMRetentionRule rule = (CMRetentionRule)getRetentionRules().getItem(i);
			retentionRulesObjectClasses[i] = rule.getObjectClass();
		}
		return retentionRulesObjectClasses;
	}

	private boolean isArchivalRequired() {
		// Archival is required exactly when the do-not-write option is off.
		return !isDoNotWriteToRepositorySpecified();
	}
	
	private boolean isDoNotWriteToRepositorySpecified(){
		return cleanupTaskRunOptions.isDoNotWriteToRepositorySpecified();
	}
	
	protected CleanupTaskContext getCleanupTaskContext(){
		return taskContext;
	}
	
	protected ICMObjectClasses getObjectClasses(){
		// Reads the object classes through the store registered on the context in
		// createTaskContext.
		return taskContext.getStoreWithLockManager().getStore().getObjectClasses();
	}
}
