/*
 * Turns logon, logoff and CM URL preference changes into an identity lookup against the CM, then
 * broadcasts the URL, namespace and user name, or the lookup error, to registered
 * SessionChangeListener objects. The constructor registers with the CMCommunicator singleton and
 * the plugin preference store, so creating an instance is enough to start receiving events. Each
 * trigger calls getIdentity, which sends an IdentityRequest. Its callback fills the url, namespace
 * and userName fields before notifying. Notification runs on the thread that invokes the
 * completion callback.
 */
package com.norbevia.cm.cmtools.core.communication;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.IdentityRequest;

import java.util.ArrayList;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class SessionChangeNotifier implements CMLogonLogoffListener, IPropertyChangeListener {

    private String                            userName;
    private String                            namespace;
    private String                            url;

    private ArrayList<SessionChangeListener>  listeners;

    public SessionChangeNotifier() {
        this.listeners = new ArrayList<SessionChangeListener>();
        CMCommunicator.getInstance().registerLogonLogoffListener(this);
        CMToolsCorePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
    }

    public void loggedOff() {
        getIdentity();
    }

    public void loggedOn() {
        getIdentity();
    }

    /**
     * Gets the identity from the CM, url and namespace and notifies listeners. Also notifies when there is an
     * error.
     */
    public void getIdentity() {
        IdentityRequest identity = new IdentityRequest();
        CMCommunicator.getInstance().sendRequest(identity, new RequestCompletionCallback() {

            public void notifyCompletion(CMRequest request, CMToolsException e) {
                if( e != null ) {
                    notifyError(e);
                } else {
                    String retUserName = ((IdentityRequest) request).getUserName();
                    String retNamespace = ((IdentityRequest) request).getNamespace();

                    // The URL comes from the communicator at completion time, not from the
                    // request.
                    url = CMCommunicator.getInstance().getDispatcherURL();

                    // anonymous chauffeur has no user name, we need to set it
                    if( retUserName == null && retNamespace != null
                            && retNamespace.equals("Norbevia") ) {
                        // A reply with no user name but the namespace "Norbevia" is shown as an
                        // anonymous session. For example, a null user with namespace Norbevia
                        // gives userName Anonymous and namespace Norbevia.
                        userName = "Anonymous";
                        namespace = retNamespace;
                    } else {
                        // Otherwise each missing value becomes <unknown> on its own. A null user
                        // with namespace X gives <unknown> and X.
                        userName = retUserName != null ? retUserName : "<unknown>";
                        namespace = retNamespace != null ? retNamespace : "<unknown>";
                    }

                    notifySessionChange();
                }
            }
            
            // The unrecoverable flag is ignored, so this variant reports success and errors
            // exactly as the two-argument one does.
            public void notifyCompletion(CMRequest request, CMToolsException e, boolean unrecoverable){
            	notifyCompletion(request, e);
            }

        });
    }

    /** Property change event notifying a change in the CM URL. */
    public void propertyChange(PropertyChangeEvent event) {
        // Only the CMTOOLS_CMURL preference triggers a new lookup; other preference changes are
        // ignored.
        if( event.getProperty().equals("CMTOOLS_CMURL") ) {
            getIdentity();
        }
    }

    /** Notifies the listeners about a session change. */
    private void notifySessionChange() {
        for( SessionChangeListener listener : listeners ) {
            listener.sessionChanged(url, namespace, userName);
        }
    }

    /** Notifies the listeners about an error. */
    private void notifyError(CMToolsException exception) {
        for( SessionChangeListener listener : listeners ) {
            listener.errorOccuredWhenGettingIdentity(exception);
        }
    }

    public void addSessionChangeListener(SessionChangeListener listener) {
        // Duplicates are not checked, so a listener added twice gets each event twice; remove
        // drops only its first occurrence.
        listeners.add(listener);
    }

    public void removeSessionChangeListener(SessionChangeListener listener) {
        listeners.remove(listener);
    }

}
