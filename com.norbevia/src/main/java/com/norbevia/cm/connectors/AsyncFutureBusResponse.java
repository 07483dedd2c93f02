package com.norbevia.cm.connectors;

import EDU.oswego.cs.dl.util.concurrent.FutureResult;

/**
 * Acts as a Future response object for content management
 * asynchronous requests.  A FutureResult is used under the
 * hood to realize this.
 *
 */
public class AsyncFutureBusResponse extends FutureResult {}
