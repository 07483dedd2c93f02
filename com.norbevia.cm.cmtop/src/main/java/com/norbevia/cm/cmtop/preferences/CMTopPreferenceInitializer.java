/*
 * Registers the default for each CMTop preference in the plug-in's preference store by copying
 * every D_ constant onto its P_ key. The preference pages' Restore Defaults loads these values,
 * and reads return them until a user stores a value.
 */
package com.norbevia.cm.cmtop.preferences;

import com.norbevia.cm.cmtop.CMTopPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class CMTopPreferenceInitializer 
  extends AbstractPreferenceInitializer
{

  public void initializeDefaultPreferences() {
    // This is the same store every preference page binds to, so these defaults match the keys
    // their field editors use.
    IPreferenceStore store = CMTopPlugin.getDefault().getPreferenceStore();
    // Each typed setDefault overload follows the constant's type, storing an int, String or
    // boolean default.
    store.setDefault(CMTopPreferenceConstants.P_POLLINTERVAL,
                     CMTopPreferenceConstants.D_POLLINTERVAL);

    // setDefault only changes the fallback; a value the user has already saved still takes
    // precedence.
    store.setDefault(CMTopPreferenceConstants.P_REQUESTSMAXOBJECTS,
                     CMTopPreferenceConstants.D_REQUESTSMAXOBJECTS);

    store.setDefault(CMTopPreferenceConstants.P_SESSIONSMAXOBJECTS,
                     CMTopPreferenceConstants.D_SESSIONSMAXOBJECTS);

    store.setDefault(CMTopPreferenceConstants.P_PERF_FILTER,
                     CMTopPreferenceConstants.D_PERF_FILTER);

    store.setDefault(CMTopPreferenceConstants.P_LOGCOUNTERS,
                     CMTopPreferenceConstants.D_LOGCOUNTERS);

    store.setDefault(CMTopPreferenceConstants.P_LOGREQUESTS,
                     CMTopPreferenceConstants.D_LOGREQUESTS);

    store.setDefault(CMTopPreferenceConstants.P_LOGSESSIONS,
                     CMTopPreferenceConstants.D_LOGSESSIONS);

    store.setDefault(CMTopPreferenceConstants.P_LOGSTACKTRACE,
                     CMTopPreferenceConstants.D_LOGSTACKTRACE);

    store.setDefault(CMTopPreferenceConstants.P_LOGSYSTEM,
                     CMTopPreferenceConstants.D_LOGSYSTEM);

    store.setDefault(CMTopPreferenceConstants.P_ENABLE_REQUESTS_HISTORY,
                     CMTopPreferenceConstants.D_ENABLE_REQUESTS_HISTORY);

    store.setDefault(CMTopPreferenceConstants.P_ENABLE_SESSIONS_HISTORY,
                     CMTopPreferenceConstants.D_ENABLE_SESSIONS_HISTORY);

    store.setDefault(CMTopPreferenceConstants.P_MAX_REQUESTS_HISTORY,
                     CMTopPreferenceConstants.D_MAX_REQUESTS_HISTORY);

    // Logging while polling, log directory and poll-all-tabs are never given a default here, so
    // they fall back to the store's own built-in defaults.
    store.setDefault(CMTopPreferenceConstants.P_MAX_SESSIONS_HISTORY,
                     CMTopPreferenceConstants.D_MAX_SESSIONS_HISTORY);


  }
}
