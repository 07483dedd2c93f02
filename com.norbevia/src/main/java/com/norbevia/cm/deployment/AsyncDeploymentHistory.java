/*
 * Deployment history variant that leaves the actual completion time and the status out of the
 * properties it writes; everything else comes from DeploymentHistory.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.request.Deployment;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;

/*****************************************************************************
 * Rolls up information for a deployment request.
 *****************************************************************************/
public class AsyncDeploymentHistory extends DeploymentHistory
{

    /*************************************************************************
     * Constructor
     ************************************************************************/
    public AsyncDeploymentHistory(Deployment requestHandler,
        String runHistoryPath, boolean isExport) throws CMException {
        super(requestHandler, runHistoryPath, isExport);
    }
    
    
    /**
     * Adds nothing to propNames or propValues, so the completion time is not among the properties
     * written through this hook.
     */
    @Override
    protected void setActualCompletionTime(ArrayList<CMProperty> propNames,
                                           ArrayList<Object> propValues){
        //don't actually set
    }
    
    /**
     * Ignores success and adds no status property, so the outcome is not written through this
     * hook.
     */
    @Override
    protected void setHistoryStatus(ArrayList<CMProperty> propNames,
                                    ArrayList<Object> propValues, 
                                    boolean success){
        //don't actually set
    }
}
