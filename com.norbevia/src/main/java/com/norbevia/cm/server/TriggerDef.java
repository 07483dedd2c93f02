/*
 * Holds one trigger definition: a store search path, its properties and values, an operation code,
 * a permission and whether a failure fails the transaction. The getters return these as stored,
 * and getLockType derives a lock code from the operation.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.ArrayList;

/******************************************************************************
 * Class/Interface declaration
 ******************************************************************************/
public class TriggerDef {

    /**
     * The only operation code for which getLockType returns a lock type rather than -1.
     */
    public final static int UPDATE = 1;

    private CMStoreXPath searchPath_;
    /**
     * The lists are kept as passed and returned as is, so changes made by a caller show up here.
     */
    private ArrayList<CMProperty> props_;
    private ArrayList<Object> values_;
    private int operation_;
    private int permission_;
    private boolean failTransaction_;

    /**
     * Uses the default permission (512) and fails the transaction.
     */
    public TriggerDef(CMStoreXPath searchPath, ArrayList<CMProperty> props,
                      ArrayList<Object> values, int operation) {
        searchPath_ = searchPath;
        props_ = props;
        values_ = values;
        operation_ = operation;
        // Only this constructor applies the defaults of permission 512 and failing the
        // transaction.
        permission_ = 512;
        failTransaction_ = true;
    }

    public TriggerDef(CMStoreXPath searchPath, ArrayList<CMProperty> props,
                      ArrayList<Object> values, int operation, int permission, boolean failTransaction) {
        searchPath_ = searchPath;
        props_ = props;
        values_ = values;
        operation_ = operation;
        permission_ = permission;
        failTransaction_ = failTransaction;
    }

    public CMStoreXPath getSearchPath() {
        return searchPath_;
    }

    public ArrayList<CMProperty> getProps() {
        return props_;
    }

    public ArrayList<Object> getValues() {
        return values_;
    }

    public int getOperation() {
        return operation_;
    }

    public int getPermission() {
        return permission_;
    }

    public boolean getFailTransaction() {
        return failTransaction_;
    }

    /**
     * @return -1 if no access to acquire otherwise returns the the type
     */
    public int getLockType() {
        // UPDATE (1) maps to lock type 13. Any other code, for example 0 or 2, returns -1.
        if (operation_ == UPDATE) {
            return 13;
        } else {
            return -1;
        }
    }
}
