/*
 * Counts successes per run of identical search paths. A success goes on to the inherited reporter
 * only when its path differs from the one reported just before, so for paths A, A, B, A three
 * successes reach the base class. The total message then shows that count as NUMBERSKIP.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskErrorReporter;
import com.norbevia.cm.server.CMException;

/**
 * The SkipActionReporter reports exactly one success when the same search
 * path is reported successively several times.
 */
public class SkipActionReporter extends ActionReporter
{
    /**
     * Path of the last reported success. It is null until the first call, and failures do not
     * change it.
     */
    private String previousSearchPath = null;

    public SkipActionReporter(ITaskErrorReporter taskReporter,
            String totalSuccessAndFailuresMessage)
    {
        super(taskReporter, totalSuccessAndFailuresMessage);
    }

    @Override
    public void reportSuccess(String successMessage, String objectSearchPath)
            throws CMException
    {
        if (previousSearchPath == null
                || !previousSearchPath.equals(objectSearchPath))
        {
            super.reportSuccess(successMessage, objectSearchPath);
        }

        previousSearchPath = objectSearchPath;
    }

    @Override
    public String getTotalSuccessAndFailuresMessage(String searchPath)
    {
        CMException.Parm[] parms =
            { new CMException.Parm("SEARCHPATH", searchPath),
                    new CMException.Parm("NUMBERSKIP",
                            String.valueOf(getSuccessCounter())), };

        return CMError.getMessage(totalSuccessAndFailuresMessage, parms, null);
    }
}
