/*
 * Checks namespace ids against those the current user is signed into and remembers each id that
 * fails the check. The authenticated set is built once in the constructor from the execution
 * context, so later sign-ins are not seen by an instance. Callers test ids or search paths with
 * containsNamespaceId or containsSearchPath during a deployment, then call writeMessages, which
 * adds one warning to the history listing every skipped id.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMStringUtils;

import java.util.HashSet;

/*********************************************************************
 * This class tracks namespace IDs that are skipped because the
 * current user is not authenticated into them, and reports them
 * as a single error in the deployment history.
 ********************************************************************/

public class AuthenticatedNamespaces
{

    /**
     * Fixed after construction and empty for anonymous sessions, so for them every id other than
     * ":" is recorded as skipped.
     */
    HashSet<String> authenticated; // Authenticated Namespace IDs

    /**
     * A set, so an id checked many times is listed only once in the message.
     */
    HashSet<String> skipped; // Namespace IDs which were skipped.

    public AuthenticatedNamespaces()
    {
        skipped = new HashSet<String>();
        authenticated = getUserAuthenticatedNamespaces();
    }

    // Search thru current user list to find all namespace objectrefs.
    private HashSet<String> getUserAuthenticatedNamespaces()
    {
        HashSet<String> result = new HashSet<String>();

        CMExecutionContext ctx = CMExecutionContext.get();
        if (ctx.getContext().getCurrentUserSession().isAnonymousUser()) {
            // anonymous users have no authenticated namespaces
            return result;
        }

        for (CMObjectReference identity : ctx.getCurrentUserIdentity())
        {
            // Only identities of class NAMESPACE contribute; each one's search path is reduced to
            // a namespace id.
            if (identity.getObjectClass() == CMObjectClass.NAMESPACE)
            {
                String nsSearchPath = identity.getSearchPath();
                String nsID = CMCAMIDHelper.getNamespaceIDFromSearchPath(nsSearchPath);
                result.add(nsID);
            }
        }

        return result;
    }

    public boolean containsNamespaceId(String nsID)
    {
        // The id ":" returns false without being recorded as skipped, so it never appears in the
        // warning.
        if (":".equals(nsID))
        {
            return false;
        }

        // Any other unknown id is remembered for the warning before false is returned.
        if (!authenticated.contains(nsID))
        {
            skipped.add(nsID);
            return false;
        }
        return true;

    }

    public boolean containsSearchPath(String searchPath)
    {
        String nsId = CMCAMIDHelper.getNamespaceIDFromSearchPath(searchPath);
        return containsNamespaceId(nsId);
    }

    public boolean hasMessage()
    {
        return !skipped.isEmpty();
    }

    public CMException getMessage(boolean isExport)
    {
        String errorCode = "cmNamespacesNotImported";
        if (isExport) {
            errorCode = "cmNamespacesNotExported";
        }

        // The order of the ids follows HashSet iteration, so it is not stable between runs.
        String nslist = CMStringUtils.join(", ", skipped);

        CMException ex = new CMException(errorCode, new CMException.Parm("Namespaces", nslist));
        // Reported at warning level, not as a failure.
        ex.ErrorLevel = CMIndications.IPF_LEVEL_WARN;
        return ex;
    }

    /**
     * Adds nothing when no id was skipped.
     */
    public void writeMessages(DeploymentHistory history, boolean isExport) {
        if (this.hasMessage()) {
            history.addRootError(getMessage(isExport));
        }
    }
}
