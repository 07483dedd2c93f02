package com.norbevia.cm.util;

import com.norbevia.accman.jcam.crypto.TrustedRequestSession;

/**
 * A little wrapper around the TrustedRequestSesssion object so that we can
 * know about the id of the wrapped trusted request session so that after
 * it is closed we can relase it
 *
 * @see TrustedRequestSession
 */
public class TrustedSession {

	private TrustedRequestSession session;
	private int position;
	
	public TrustedSession(TrustedRequestSession trs, int pos){
		session = trs;
		position = pos;
	}
	
	/**
	 * Release this wrapped trusted request to the pool of available trusted
	 * request sessions for later use
	 */
	public void release(){
		// Only the pool slot index is released; the wrapped session object is not touched here.
		ConnectionPool.getInstance().release(position);
	}
	
	/**
	 * Retrieve the underlying TrustedRequestSession in case some activities require
	 * the actual object themselves for use.
	 */
	public TrustedRequestSession getTrustedRequestSession(){
		return session;
	}
}
