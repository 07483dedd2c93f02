package com.norbevia.cm.contentTasks;

import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  Base class for all longer running tasks.
 *
 */
public abstract class Task {

	private Map<String, Object> runOptions;
	private boolean succeded = true;
	private CMStore store;

	protected IRunnableErrorsReporter errorsReporter;
	/**
	 * This one lock is static, so it is shared by every task instance in the process.
	 */
	protected static Lock lock = new Lock();

	public Task(CMStore store, Map<String, Object> runOptions) {
		this.store = store;
		this.runOptions = runOptions;
	}

	/**
	 * General method to get the Content Store
	 *
	 * @return CMStore
	 */
	public CMStore getStore() {
		return store;
	}

	/**
	 * General method to get the task lock
	 *
	 * @return Lock
	 */
	public Lock getLock() {
		return lock;
	}

	/**
	 * General method to get the run option values
	 *
	 * @return Map
	 */
	public Map<String, Object> getRunOptions() {
		return runOptions;
	}

	public void setErrorsReporter(IRunnableErrorsReporter errorsReporter) {
		this.errorsReporter = errorsReporter;
	}

	/**
	 * Gets the error reporter
	 *
	 * @return IRunnableErrorsReporter
	 */
	public IRunnableErrorsReporter getErrorsReporter() {
		return errorsReporter;
	}

	/**
	 * Sets if the tasks have succeeded or failed
	 *
	 * @param succeeded
	 */
	protected void setSucceeded(boolean succeeded) {
		this.succeded = succeeded;
	}

	/**
	 * Gets if this succeeded or failed
	 *
	 * @return boolean
	 */
	public boolean isSucceeded() {
		return succeded;
	}

	/**
	 * Method to execute tasks
	 *
	 * @throws CMException
	 */
	public abstract void execute() throws CMException;

	/**
	 * Method to inititalize tasks
	 *
	 * @throws CMException
	 */
	public abstract void initialize() throws CMException;

	/**
	 * Reports each of the errors with the given severity
	 *
	 * @param errors
	 * @param severity
	 * @throws CMException
	 */
	public void reportErrors(List<CMException> errors, String severity) throws CMException {

		// Each error is reported on its own; an exception from one report stops the remaining
		// ones.
		for (CMException error : errors) {
			reportError(error, severity);
		}
	}

	/**
	 * Reports the error through the errors reporter, if one is set
	 *
	 * @param ex
	 * @param severity
	 * @throws CMException
	 */
	public void reportError(CMException ex, String severity) throws CMException {
		// Without a reporter, errors are silently dropped.
		if (errorsReporter != null) {
			errorsReporter.reportError(ex, severity);
		}
	}

	/**
	 * Reports the error code with its parameters through the errors reporter, if one is set
	 *
	 * @param sError
	 * @param sSignature
	 * @param parms
	 * @throws CMException
	 */
	public void reportError(String sError, String sSignature, CMException.Parm[] parms) throws CMException {

		if (errorsReporter != null) {
			errorsReporter.reportError(sError, sSignature, parms);
		}
	}

	/**
	 *
	 * @param sDetail
	 * @param sSignature
	 * @throws CMException
	 */
	public void addHistoryDetail(String sDetail, String sSignature) throws CMException {
		if (errorsReporter != null) {
			errorsReporter.addHistoryDetail(sDetail, sSignature);
		}
	}

	/**
	 *
	 * @param option
	 * @return boolean
	 * @throws CMException
	 */
	public boolean isBooleanOptionOn(ContentTaskOption option) throws CMException {

		// Option values are XML strings; for example a value element holding true turns the option
		// on.
		Object value = getRunOptionValue(option);
		String sValue = value == null ? null : value.toString();
		boolean bSet = false;
		// An option that is absent means off, but one that is present with no value element means
		// on.
		if (sValue != null) {
			XMLElement root = CMXMLUtils.convertXMLString2XMLElement(sValue);
			if (root != null) {
				bSet = root.getOptionalChildBooleanValueWithName("value", true);
			}
		}
		return bSet;
	}

	/**
	 *
	 * @param option
	 * @param defaultValue
	 * @return boolean
	 * @throws CMException
	 */
	public boolean getBooleanOption(ContentTaskOption option, boolean defaultValue) throws CMException {

		boolean result = defaultValue;
		// Unlike the method above, this casts the value, so a non-String option value throws
		// ClassCastException.
		String sValue = (String) getRunOptionValue(option.name());
		if (sValue != null) {
			XMLElement root = CMXMLUtils.convertXMLString2XMLElement(sValue);
			if (root != null) {
				result = root.getOptionalChildBooleanValueWithName("value", defaultValue);
			}
		}
		return result;
	}


	/**
	 * method for searchPaths
	 * @param option
	 * @return ArrayList(String)
	 * @throws CMException
	 */
	public ArrayList<String> getTaskContext(ContentTaskOption option) throws CMException {
		
    	// Callers always get a list back, empty when the option is absent or cannot be converted.
    	ArrayList<String> contextSearchPaths = new ArrayList<String>();		// Default to empty list
    	Object contextInOption = getRunOptionValue(option);
    	if (contextInOption != null) { 
    		ArrayList<String> stringOptions = CMXMLUtils.convertXMLElementArray2StringArray((String)contextInOption);
    		if (stringOptions != null)
    			contextSearchPaths.addAll(stringOptions);
    	}
    	return contextSearchPaths;
    }

	/**
	 * Utility method to retrieve string option values from task options map. Will only retrieve value if
	 * the option value is a single string-valued (e.g. list type options are not supported)
	 *
	 * @param optionName Name of the option.
	 * @return The String value of the option.
	 * @throws CMException
	 */
	public String getTaskStringOptionValue(String optionName) throws CMException{
		
		String value = null;
		// A non-String value here throws ClassCastException.
		Object optionValueXML = getRunOptions().get(optionName);
		if (optionValueXML != null) {
			XMLElement root = CMXMLUtils.convertXMLString2XMLElement((String) optionValueXML);
			if (root != null) {
				value = root.getChildValueWithName("value");
			}
		}
		
    	return value;
	}
	/**
	 * Checks whether the option is present in the run options
	 *
	 * @param option
	 * @return boolean
	 */
	public boolean hasOption(ContentTaskOption option) {
		return runOptions.containsKey(option.name());
	}

	/**
	 * Method to get the run option for specified task
	 *
	 * @param option
	 * @return Object
	 */
	public Object getRunOptionValue(ContentTaskOption option) {
		return runOptions.get(option.name());
	}

	/**
	 *
	 * @param <T>
	 * @param option
	 * @return T — the value of type T associated with the given option key (may be null)
	 */
	@SuppressWarnings("unchecked")
	public <T extends Object> T getRunOptionValue(String option) {
		// The cast is unchecked, so a wrong T fails only where the caller uses the result.
		return (T) runOptions.get(option);
	}


	/**
	 * Class for task Lock that prevents thread usage at any given time
	 *
	 */
	public static class Lock {

		/**
		 * Test-and-set is done under synchronization; volatile also lets readers outside it see
		 * the latest state.
		 */
		private volatile boolean isLocked = false;

		/**
		 * This is not reentrant: a second acquire by the same holder returns false until release
		 * is called.
		 */
		public synchronized boolean aquire() {
			if (isLocked)
				return false;
			isLocked = true;
			return isLocked;
		}

		public synchronized void release() {
			isLocked = false;
		}

	}

	/**
	 * Extender class which simulate creating Lock but does nothing for no lock scenarios
	 *
	 * @see Lock for details
	 *
	 */
	public static class LockNoOp extends Lock {

		@Override
		public boolean aquire() {
			// Always succeeds so callers can use the same acquire/release pattern when no locking
			// is wanted.
			return true;
		}

		@Override
		public void release() { }
	}
}
