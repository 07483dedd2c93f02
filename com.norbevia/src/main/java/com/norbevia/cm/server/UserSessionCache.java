/*
 * Caches user sessions keyed by passport ID and keeps two side indexes: account object ID to the
 * sorted set of that account's passports, and a set of session object IDs. addEntry, updateAccount
 * and removePassport keep the account index in step with the passport table, and removing an entry
 * from the account index also drops its session ID. Only account IDs above zero are indexed. The
 * performance counters are declared here, but nothing in this class changes their values.
 */
package com.norbevia.cm.server;

import com.norbevia.CAM.AAAException;
import com.norbevia.perfMonitor.PerfCounter;
import com.norbevia.perfMonitor.PerfMonitor;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class UserSessionCache {
    /* performance counters */
    public static final PerfCounter PERF_COUNTER_SESSIONS_TOTAL = PerfMonitor.getCounter(
                                                                                         "com.norbevia.cm.server.sessions.total",
                                                                                         "The number of currently active user sessions.",
                                                                                         6);

    protected static final PerfCounter          PERF_COUNTER_SESSIONS_ANONYM                 = PerfMonitor.getCounter(
                                                                                                 "com.norbevia.cm.sessions.anonymous",
                                                                                                 "The number of current anonymous sessions",
                                                                                                 6);

    protected static final PerfCounter          PERF_COUNTER_SESSIONS_AUTHOR                = PerfMonitor.getCounter(
                                                                                                "com.norbevia.cm.sessions.authorized",
                                                                                                "The number of current authorized sessions",
                                                                                                6);

    protected static final PerfCounter          PERF_COUNTER_SESSIONS_SYS_ADMIN             = PerfMonitor.getCounter(
                                                                                                "com.norbevia.cm.sessions.sysadmin",
                                                                                                "The number of current sysadmin sessions",
                                                                                                6);

    protected static final PerfCounter          PERF_COUNTER_SESSIONS_TENANT_ADMIN          = PerfMonitor.getCounter(
                                                                                                "com.norbevia.cm.sessions.tenantadmin",
                                                                                                "The number of current tenant admin sessions",
                                                                                                6);

    /**
     * The main table from passport ID to entry; size() counts this table.
     */
    protected Hashtable<String, UserSessionCacheEntry>    passportIds_           = null;

    /**
     * Maps an account ID to its passports; each set is created synchronized and is removed when it
     * becomes empty.
     */
    private Hashtable<Integer, SortedSet<String>>   accountIds_              = null;

    /**
     * Used as a set, with each session ID mapped to itself.
     */
    private Hashtable<Integer, Integer>             sessionIds_             = null;

    UserSessionCache(int initialCapacity) {
        passportIds_   = new Hashtable<>(initialCapacity);
        accountIds_    = new Hashtable<>(initialCapacity);
        sessionIds_    = new Hashtable<>(initialCapacity);
    }
    
    int size() {
        return passportIds_.size();
    }

    /**
     * Holds the passportIds_ monitor, which Hashtable's own methods also lock, so other threads'
     * put and remove calls wait until the visit ends. The visitor must not add or remove
     * passports, or the key iterator fails.
     */
    public void iterateOverPassports(UserSessionsVisitor action) {
        synchronized (passportIds_) {
            Iterator<String> passIt = passportIds_.keySet().iterator();
            while (passIt.hasNext()) {
                String passportId = passIt.next();
                UserSessionCacheEntry entry = passportIds_.get(passportId);
                action.visit(passportId, entry);
            }
        }
    }

    /**
     * Removes all references to a passport.
     */

    public void removePassport(String passport) {
        if (passport == null) {
            return;
        }
        // An unknown passport gives a null entry, which removeAccountPassport ignores.
        UserSessionCacheEntry entry = passportIds_.remove(passport);
        if(entry != null) {
            entry.delete();
        }
        // Runs after delete and still reads the entry's account and session IDs to clean up the
        // indexes.
        removeAccountPassport(entry);
    }
    
    public UserSessionCacheEntry lookupPassport(String passport) {
        UserSessionCacheEntry entry = null;
        if (passport != null) {
            entry = passportIds_.get(passport);
        }
        return entry;
    }

    public String lookupSessionContextByPassport(String passport) {
        String sessionContext = null;
        UserSessionCacheEntry entry = lookupPassport(passport);
        if (entry != null) {
            sessionContext = entry.getSessionContext();
        }
        return sessionContext;
    }
    
    /**
     * Adds a session cache entry for a passportID.
     * If there is no entry for the session already, the entry must be valid.
     * When the entry is added, its object IDs are also added to the cache
     * 
     * @param entry a valid session cache entry
     * @return the existing session cache entry or the newly added entry
     * @throws CMException in case the entry is invalid and there is not cache entry already for the user passport id
     */
    public UserSessionCacheEntry addEntry(UserSessionCacheEntry entry) throws CMException {
        // An existing entry wins and the argument is ignored, even if it is invalid. Only a new,
        // invalid entry causes a logoff and cmInvalidPassport.
        String passportID = entry.accManPassportID_;
        UserSessionCacheEntry existingEntry = passportIds_.get(passportID);
        if (existingEntry == null) {
            if(!entry.isValid()) {
                logoffAndThrowInvalidPassport(passportID);
            }
            passportIds_.put(entry.accManPassportID_, entry);
            // Indexes the entry under its current account ID; an ID of 0 is skipped.
            addAccountPassport(entry, entry.getCurrentUserAccountObjectID());
            return entry;
        } else {
            return existingEntry;
        }
    }

    /**
     * Returns the cached set itself, not a copy, or null when no passport is known for the
     * account.
     */
    public SortedSet<String> getPassportIds(int nAccountId) {
        return accountIds_.get(new Integer(nAccountId));
    }

    public boolean containsPassport(String passport) {
        return passportIds_.containsKey(passport);
    }

    public boolean containsAccount(int id) {
        return accountIds_.containsKey(new Integer(id));
    }

    public void addSessionObjectID(int id) {
        Integer sid = new Integer(id);
        // The only place session IDs are added; removeAccountPassport is where they are removed.
        sessionIds_.put(sid, sid);
    }

    public boolean containsSession(int id) {
        return sessionIds_.containsKey(new Integer(id));
    }

 
    /**
     * Callde whenever the account id of the session cache entry changes.
     * Must be called before the session cache entry account ID changes
     * 
     * @param entry the entry for whose account id changes
     * @param newId the new account id.
     */
    protected void updateAccount(UserSessionCacheEntry entry, int newId) {
        // Must run while the entry still reports the old ID, because removeAccountPassport reads
        // the account ID from the entry. For example, moving from 5 to 7 removes the passport from
        // account 5's set (dropping the set if it is now empty), removes the session ID, and adds
        // the passport to account 7's set.
        int oldId = entry.getCurrentUserAccountObjectID();
        if (oldId > 0) {
            removeAccountPassport(entry);
        }
        if (newId > 0) {
            addAccountPassport(entry, newId);
        }
    }
    
    /**
     * Removes the entry's session id and its passport id from the account lookup.
     */
    private void removeAccountPassport(UserSessionCacheEntry entry) {
        // The session ID is removed only for entries with a positive account ID.
        if (entry != null && entry.getCurrentUserAccountObjectID() > 0) {
            if (entry.getCurrentSessionObjectID() > 0) {
                Integer sid = new Integer(entry.getCurrentSessionObjectID());
                sessionIds_.remove(sid);
            }
            Integer uid = new Integer(entry.getCurrentUserAccountObjectID());
            SortedSet<String> accountPassportIds = accountIds_.get(uid);
            if (accountPassportIds == null) {
                return;
            }
            accountPassportIds.remove(entry.accManPassportID_);
            if (accountPassportIds.size() == 0) {
                accountIds_.remove(uid);
            }
        }
    }
    
    /**
     * Adds the passport id to the user account cache lookup, if the user account id is not 0.
     * @param entry the cache entry for the user
     * @param id the user account id, could be 0.
     */
    private void addAccountPassport(UserSessionCacheEntry entry, int id) {
        // Only 0 is skipped here; updateAccount separately passes only positive IDs.
        if (id == 0) {
            return;
        }
        Integer uid = new Integer(id);
        SortedSet<String> accountPassportIds = accountIds_.get(uid);
        if (accountPassportIds == null) {
            // The set is handed to callers through getPassportIds, so it is wrapped as
            // synchronized; the TreeSet keeps the passports sorted.
            accountPassportIds = Collections.synchronizedSortedSet(new TreeSet<String>());
            accountIds_.put(uid, accountPassportIds);
        }
        accountPassportIds.add(entry.accManPassportID_);
    }

    /**
     * A logoff failure is ignored, and cmInvalidPassport is thrown in every case.
     */
    private void logoffAndThrowInvalidPassport(String passportID) throws CMException {
        try {
            if (passportID != null) { // be paranoid
                AccMan.logoffPassport(passportID);
            }
        } catch (AAAException ex) {
            // ignore, not fatal
        }
        throw new CMException("cmInvalidPassport");
    }
    
    /**
     * Writes both tables to standard output, numbered from 1, in Hashtable enumeration order.
     */
    public void printCache() {
        System.out.println("CACHE CONTENTS");
        System.out.println("Passports (" + passportIds_.size() + "):");
        Enumeration<String> keys =passportIds_.keys();
        int i = 1;
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            UserSessionCacheEntry value = passportIds_.get(key);
            System.out.println(i + ": " + key + " -> " + value);
            i++;
        }
        
        System.out.println("Accounts (" + accountIds_.size() + "):");
        Enumeration<Integer> accountKeys = accountIds_.keys();
        int accountIndex = 1;
        while (accountKeys.hasMoreElements()) {
            Integer accountKey = accountKeys.nextElement();
            SortedSet<String> accountPassports = accountIds_.get(accountKey);
            System.out.println(accountIndex + ": " + accountKey + " -> " + accountPassports);
            accountIndex++;
        }

    }
    
}
