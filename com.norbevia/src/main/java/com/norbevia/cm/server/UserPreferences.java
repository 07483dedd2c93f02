/*
 * Holds a user's preference values keyed by CMPreference. A new instance has a null-valued key for
 * each non-optional preference, and optional ones appear only after set. The nested Iterator walks
 * the entries and lets clear, isClear, isAllSet and setDefaultValues read, replace or remove the
 * current entry.
 */
package com.norbevia.cm.server;

import java.util.HashMap;
import java.util.Map;

public class UserPreferences {
    private HashMap preferences_;

    public static class Iterator {
        private java.util.Iterator it_;

        private Map.Entry          currentEntry_ = null;

        private Iterator(HashMap map) {
            it_ = map.entrySet().iterator();
        }

        public boolean hasNext() {
            return it_.hasNext();
        }

        /**
         * Moves to the next entry and returns its key; getValue, getKey, setValue and remove all
         * act on this entry, so next must be called first.
         */
        public CMPreference next() {
            currentEntry_ = (Map.Entry)it_.next();
            return getKey();
        }

        public String getValue() {
            return (String)currentEntry_.getValue();
        }

        public CMPreference getKey() {
            return (CMPreference)currentEntry_.getKey();
        }

        public void setValue(String value) {
            currentEntry_.setValue(value);
        }

        public void remove() {
            it_.remove();
        }
    }

    public UserPreferences() {
        preferences_ = new HashMap();
        java.util.Iterator it = CMPreference.allPreferences.values().iterator();
        while (it.hasNext()) {
            CMPreference pref = (CMPreference)it.next();
            if (!pref.isOptional()) {
                preferences_.put(pref, null);
            }
        }
    }

    public UserPreferences(UserPreferences src) {
        // HashMap.clone is shallow, so the keys and String values are shared with src while the
        // map itself is separate.
        preferences_ = (HashMap)src.preferences_.clone();
    }

    public Iterator iterator() {
        return new Iterator(preferences_);
    }

    /**
     * Removes optional entries and sets required ones to null, which returns the required
     * preferences to their state after construction.
     */
    public void clear() {
        Iterator it = iterator();
        while (it.hasNext()) {
            CMPreference pref = it.next();
            if (pref.isOptional()) {
                it.remove();
            }
            else {
                it.setValue(null);
            }
        }
    }

    /**
     * True only when no optional entry remains and every value is null.
     */
    public boolean isClear() {
        Iterator it = iterator();
        while (it.hasNext()) {
            CMPreference pref = it.next();
            if (it.getValue() != null || pref.isOptional()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every non-optional entry has a non-null value; optional entries are ignored.
     */
    public boolean isAllSet() {
        Iterator it = iterator();
        while (it.hasNext()) {
            CMPreference pref = it.next();
            if (it.getValue() == null && !pref.isOptional()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces only null values with each preference's default, so values that are already set are
     * kept.
     */
    public void setDefaultValues() {
        Iterator it = iterator();
        while (it.hasNext()) {
            CMPreference pref = it.next();
            String value = it.getValue();
            if (value == null) {
                it.setValue(pref.getDefaultValue());
            }
        }
    }

    public String get(CMPreference pref) {
        return (String)preferences_.get(pref);
    }

    public void set(CMPreference pref, String value) {
        preferences_.put(pref, value);
    }
}
