/*
 * Defines the shared state and contract for the CSV utilization writers: where files go, how they
 * are named, and the header row each writes before its first data row.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.server.CMException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class UtilizationWriter
{
    protected File rootDir;
    protected String filePrefix;
    protected String fileExtension;

    /**
     * Must be set before the first write, since subclasses emit it when a file or tenant buffer is
     * first created.
     */
    protected String[] headers;

    public UtilizationWriter(File rootDir, String filePrefix, String fileExtension)
    {
        this.rootDir = rootDir;
        this.filePrefix = filePrefix;
        this.fileExtension = fileExtension;
    }

    public abstract void write(String... values) throws IOException;

    public abstract void close() throws CMException;

    public abstract List<String> getFileNames();

    public abstract String getFileNameForTenant(String tenantName);

    public void setHeaders(String[] headers)
    {
        this.headers = headers;
    }
}
