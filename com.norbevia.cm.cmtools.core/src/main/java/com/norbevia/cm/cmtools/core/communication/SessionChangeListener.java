package com.norbevia.cm.cmtools.core.communication;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

/**
 * Listener to the session changed event. This event occurs when the connection to the CM is established (the user has
 * logged on), when the user logs off or when the preferences of CMTools are modified concerning the CM URL.
 * 
 */
public interface SessionChangeListener {

    /**
     * Method called when the session has changed.
     * 
     * @param url
     *            the URL of the CM
     * @param namespace
     *            the namespace that the user has logged on to
     * @param userName
     *            the user name
     */
    public void sessionChanged(String url, String namespace, String userName);

    /**
     * Method called when an error occurred when the program tries to get the identity from the CM.
     * 
     * @param exception
     *            the exception related to the error
     */
    public void errorOccuredWhenGettingIdentity(CMToolsException exception);

}
