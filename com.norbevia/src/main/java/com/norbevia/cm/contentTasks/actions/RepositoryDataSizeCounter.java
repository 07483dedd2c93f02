package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryDataSizeCounter;

/**
 * Number counter adapter for use in passing a counter object to repository plugin calls.
 *
 */
public class RepositoryDataSizeCounter implements IRepositoryDataSizeCounter {

	private Counter counter;

	/**
	 * The constructor is package-private, so only classes in this package can create the adapter.
	 */
	RepositoryDataSizeCounter(Counter counter){
		this.counter = counter;
	}

	@Override
	public void increment(long delta) {
		// Each delta from the plugin is passed straight to the wrapped diagnostics counter.
		counter.increment(delta);
	}

}
