/*
 * Records what a request changed, so that after the request succeeds the matching global
 * modification markers are set and datasets of deleted external accounts are removed.
 * configurationModified and accountsDeleted are called while the request runs, and
 * postSuccessfulOperation applies the result.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.connectors.MDSRVConnector.MDSRVConnector;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMDescendantModifiedContent;
import com.norbevia.cm.properties.CMDescendantModifiedProperty;
import com.norbevia.cm.properties.CMObjectClass;

import java.util.ArrayList;
import java.util.List;

public class RequestParms
{
    public void configurationModified (String searchPath, CMObjectClass affectedObject)
    {
        // A path counts as configuration only when it equals "/configuration" or "/capability" or
        // continues with '/'. For example "/configuration/x" matches, while "/configurations"
        // fails because its character at index 14 is 's'.
        if ( ! configurationModified_
            && (   (searchPath.startsWith("/configuration")
                    && (searchPath.length() == 14 || searchPath.charAt(14) == '/'))
               ||  (searchPath.startsWith("/capability")
                    && (searchPath.length() == 11 || searchPath.charAt(11) == '/'))))
        {
            // A RUNTIMESTATE object under a configuration path sets no flag at all.
            if (affectedObject != CMObjectClass.RUNTIMESTATE) 
            {
                configurationModified_ = true;
            }
        }
        else if ( ! contentModified_ && searchPath.startsWith("/content"))
            contentModified_ = true;
    }

    public void accountsDeleted (String searchPath, CMObjectClass affectedObject)
    {
        // A path is recorded only when the object is external and is also of class ACCOUNT.
        if ( ! affectedObject.isExternal() || affectedObject != CMObjectClass.ACCOUNT)
            return;

        if (accountsDeleted_ == null)
            accountsDeleted_ = new ArrayList<String>();
        accountsDeleted_.add(searchPath);
    }

    public void postSuccessfulOperation()
    {
        // Each marker is set once per successful operation, and its flag is then cleared for the
        // next one.
        if (configurationModified_) {
            CMDescendantModifiedProperty.set();
            configurationModified_ = false;}

        if (contentModified_) {
            CMDescendantModifiedContent.set();
            contentModified_ = false;}
 
        if (accountsDeleted_ != null)
            cleanUpDataSetsRepository();
   }
  
    private void cleanUpDataSetsRepository()
    {
        try {
            // Delete all relevant datasets from the datasets repository
            MDSRVConnector mdsrv = MDSRVConnector.getMDSRVConnector();
            mdsrv.deleteDataSets(accountsDeleted_, null, null);
        }
        catch (Exception ex) {
            // Failures are logged and not rethrown, so postSuccessfulOperation still returns
            // normally.
            CMIndications.logException(ex);
        }
   }

    public boolean configurationModified_;
    public boolean contentModified_;
    private List<String> accountsDeleted_;
}
