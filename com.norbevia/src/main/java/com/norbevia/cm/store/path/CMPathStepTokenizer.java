/*
 * Reads path text from a Reader as a StreamTokenizer and collects state while it parses: a
 * read-access flag, a list of filter permissions with no duplicates, and property lookups in the
 * current execution context's property set.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.server.CMExecutionContext;

import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

public class CMPathStepTokenizer extends StreamTokenizer {
    public CMPathStepTokenizer(Reader rStream)
    {
        super(rStream);
    }

    /**
     * Looks up the properties whose name matches the attribute, in the property set held by the
     * CMExecutionContext that get() returns.
     */
    public List<CMProperty> findProperties(String attribute) {
        CMExecutionContext ctx = CMExecutionContext.get();
        String propName = attribute;
        CMPropertySet propSet = ctx.getPropertySet();
        return propSet.getProperties(propName);
    } // end findProperties();

    void setRequiresReadAccess (boolean bRequiresReadAccess) {
        requiresReadAccess_ = bRequiresReadAccess;
    }

    public void addPermission(String sPermission) {
        // The list is created on the first call, so getFilterPermissions returns null until a
        // permission is added. A permission added more than once is stored only once.
        if (null == filterPermissions_) {
            filterPermissions_ = new ArrayList<String>();
        }
        if ( !filterPermissions_.contains(sPermission)) {
            filterPermissions_.add(sPermission);
        }
    }

    List<String> getFilterPermissions() {
        return filterPermissions_;
    }

    boolean requiresReadAccess() {
        return requiresReadAccess_;
    }

    boolean internalParse() {
        return internalParse_;
    }

    private List<String> filterPermissions_;
    private boolean requiresReadAccess_;
    private boolean internalParse_;
} // end CMPathStepTokenizer
