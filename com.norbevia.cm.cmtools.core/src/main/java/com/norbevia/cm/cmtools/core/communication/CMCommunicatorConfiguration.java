package com.norbevia.cm.cmtools.core.communication;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

// Keeps track of configuration most importantly the passport id
class CMCommunicatorConfiguration {
	// These are two used to manage logons. PassportId is the most important one,
	// it is returned by the CM when a logon is handled successfully
	private String m_passportId = null;	
	private String m_soapAction;

	// Grabbed from the preference store
	private String m_dispatcherURL;
	private String m_BIBusNamespace;

	// For updating the logon listeners
	private List<CMLogonLogoffListener> m_logonOffListeners;

	// Represents the preference store used by the workbench to keep track of the
	// settings
	private IPreferenceStore m_prefStore;

	// The listener that is called by the preference store
	private IPropertyChangeListener m_propListener;

	public CMCommunicatorConfiguration() {
		m_logonOffListeners = new ArrayList<CMLogonLogoffListener>();

		// Requires the plug-in to be started, because getDefault() is null otherwise.
		m_prefStore = CMToolsCorePlugin.getDefault().getPreferenceStore();

		initializeListeners();

		setDispatcherURL(m_prefStore.getString("CMTOOLS_CMURL"));
		setSoapAction(m_prefStore
				.getString("CMTOOLS_soapaction"));
		setBIBusNamespace(m_prefStore
				.getString("CMTOOLS_BIBusNS"));

	}

	// listen for any preference changes
	private void initializeListeners() {
		m_propListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				String propName = event.getProperty();

				// CMURL changes
				if (propName.equals("CMTOOLS_CMURL")) {
					// Update the dispatcher url if it changes
					String newURL = m_prefStore
							.getString("CMTOOLS_CMURL");
					// Saving the same URL again keeps the session; only a different URL logs off.
					if (!newURL.equals(getDispatcherURL())) {

						changeDispatcherURL(newURL);

					}

				} // SOAPAction changes
				else if (propName.equals("CMTOOLS_soapaction")) {
					setSoapAction(m_prefStore
							.getString("CMTOOLS_soapaction"));
				} // BiBus NS changes
				else if (propName.equals("CMTOOLS_BIBusNS")) {

					setBIBusNamespace(m_prefStore
							.getString("CMTOOLS_BIBusNS"));
				}

			}
		};

		// add our prop listener
		m_prefStore.addPropertyChangeListener(m_propListener);

	}

	boolean isLoggedOn() {
		if (m_passportId != null) {
			return true;
		} else {
			return false;
		}

	}

	String getDispatcherURL() {
		return m_dispatcherURL;
	}

	String getSoapAction() {
		return m_soapAction;
	}

	String getPassportId() {
		return m_passportId;

	}

	String getBIBusNamespace() {
		return m_BIBusNamespace;
	}

	private void setSoapAction(String action) {
		this.m_soapAction = action;
	}

	private void setDispatcherURL(String dispatcherURL) {
		this.m_dispatcherURL = dispatcherURL;
	}
	
	void setBIBusNamespace(String busNamespace) {
		this.m_BIBusNamespace = busNamespace;
	}

	private void changeDispatcherURL(String newURL) {
		// Erase the passport id if you change the URL, you will be logged out.
		m_passportId = null;
		// Listeners hear of the logoff before the new URL is stored, so during loggedOff()
		// getDispatcherURL() still returns the old URL.
		fireLoggedOff();

		//update the URL
		setDispatcherURL(newURL);
	}

	// Passport Id changes when you log on or off
	void updatePassportId(String passportId) {
		// Null always fires loggedOff, even when already logged off. A non-null id fires loggedOn
		// only when it differs from the current one.
		if (passportId == null) {
			m_passportId = passportId;
			fireLoggedOff();
		}

		// If passport is the same nothing gets updated
			else if (m_passportId == null || !m_passportId.equals(passportId)) {
				m_passportId = passportId;
				// update listeners
				fireLoggedOn();
			}

	}

	// Register logon listeners so other pieces can respond to state changes
	void registerLogonLogoffListener(CMLogonLogoffListener listener) {
		// Duplicates are not checked. A listener added twice is notified twice, and one remove()
		// drops only one copy.
		m_logonOffListeners.add(listener);
	}

	// Remove logon listeners (dispose is one good time to call this)
	void removeLogonLogoffListener(CMLogonLogoffListener listener) {
		m_logonOffListeners.remove(listener);
	}

	// Internal call to fire loggedOn
	private void fireLoggedOn() {
		// Listeners run synchronously, in registration order, on whichever thread changed the
		// passport or the preference.
		for (int i = 0; i < m_logonOffListeners.size(); i++) {
			CMLogonLogoffListener cur = m_logonOffListeners
					.get(i);

			cur.loggedOn();

		}
	}

	// Internal call to fire logged off
	private void fireLoggedOff() {
		for (int i = 0; i < m_logonOffListeners.size(); i++) {
			CMLogonLogoffListener cur = m_logonOffListeners
					.get(i);

			cur.loggedOff();

		}

	}
}
