/*
 * Future response that notifies subscribed observers once a result or exception is passed to the
 * superclass.
 */
package com.norbevia.cm.connectors.MSConnector;

import com.norbevia.cm.connectors.AsyncFutureBusResponse;

import java.util.Observer;

public class MSFutureBusResponse extends AsyncFutureBusResponse {
	protected MSObservable subject = new MSObservable();

	protected void notifyObservers() {
		// Observable only notifies when marked changed, so the flag is set first.
		subject.setChanged();
		subject.notifyObservers();
	}

	public void subscribe( Observer o ) {
		subject.addObserver(o);
	}

	public void setException(Throwable t) {
		super.setException(t);
		notifyObservers();
	}
	public void set(Object o) {
		super.set(o);
		notifyObservers();
	}

}
