/*
 * Holds a named background task's scheduling settings and its workers, and ties the workers
 * together through one shared BackgroundTaskWorkerSynchronizer. initialize must run before the
 * workers execute, since it hands each worker the synchronizer and the configuration's runOptions
 * element. waitForCompletion then blocks on that synchronizer until running workers finish.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.server.CMException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Represents a background task, encapsulating its configuration (namely the runtype, restart time
 * and workers) and synchronizing the execution of its workers.
 */
public class BackgroundTask implements IBackgroundTask{

	private String name;
	private BackgroundTaskRunType runType;
	private long restartInMillis;
	private List<IBackgroundTaskWorker> workers;
	private BackgroundTaskWorkerSynchronizer workerSynchronizer;
	private boolean hasExecutionPeriods;
	private int defaultNumberofWorkers;
	private boolean explicitStartOnly = false;
	
	public BackgroundTask(String name, BackgroundTaskRunType runType, long restartInMillis, 
			List<IBackgroundTaskWorker> workers, int defaultNumberofWorkers, boolean explicitStartOnly) {
		this.name = name;
		this.runType = runType;
		this.restartInMillis = restartInMillis;
		this.workers = workers;
		
		// Created after name is assigned because the factory passes name to the synchronizer; this
		// single instance is given to every worker in initialize.
		workerSynchronizer = createBackgroundTaskWorkerSynchronizer();
		
		setHasExecutionPeriods(false);

		this.defaultNumberofWorkers = defaultNumberofWorkers;
		this.explicitStartOnly = explicitStartOnly;
	}
	
	protected BackgroundTaskWorkerSynchronizer createBackgroundTaskWorkerSynchronizer(){
		return new BackgroundTaskWorkerSynchronizer(name);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public void initialize(Document configurationDocument) throws CMException{
		// If the root element has no runOptions child, dom4j returns null and that null is passed
		// on to every worker.
		Element runOptionsElement = configurationDocument.getRootElement().element("runOptions");
		try {
			for (IBackgroundTaskWorker worker : workers){
				worker.initialize(workerSynchronizer, runOptionsElement);
			}
		} catch (Throwable t){
			throw new CMException(t, "cmErrorInitializeTask"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Get the time between runs for this background task in milliseconds.
	 */
	@Override
	public long getRestartInMillis(){
		return restartInMillis;
	}
	
	public BackgroundTaskRunType getRunType(){
		return runType;
	}
	
	public void waitForCompletion(){
		workerSynchronizer.awaitCompletion();
	}
	
	public Element getRunOptions(){
		// Reads the run options from the first worker's handler only, so an empty worker list
		// throws IndexOutOfBoundsException.
		return workers.get(0).getTaskHandler().getRunOptions();
	}

	@Override
	public String getStatus(){
		return null;
	}

	public List<IBackgroundTaskWorker> getWorkers() {
		return workers;
	}
	
	public void setHasExecutionPeriods (boolean hasExecutionPeriods){
		this.hasExecutionPeriods = hasExecutionPeriods;
	}
	
	@Override
	public boolean hasExecutionPeriods(){
		return hasExecutionPeriods;
	}

	@Override
	public int getDefaultNumberofWorkers() {
		return defaultNumberofWorkers;
	}

	@Override
	public boolean explicitStartOnly() {
		return explicitStartOnly;
	}

}
