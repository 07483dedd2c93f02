/*
 * Splits CSV rows into one file per tenant, keyed by the first value of each row, and buffers each
 * tenant's text in memory before appending it to that tenant's file. The first row seen for a
 * tenant is preceded by the headers. Later buffers for the same tenant never repeat them, because
 * the map entry already exists. A buffer is written out once it passes 8192 characters and again
 * at close, so a tenant's file grows in chunks.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.csv.CSVUtils;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerTenantUtilizationWriter extends UtilizationWriter
{
    private Map<String, StringWriter> tenantToBuffer = new HashMap<String, StringWriter>();
    /**
     * Set once per instance, so every file this writer produces shares the same timestamp in its
     * name.
     */
    protected String timestamp = String.valueOf(CMDateUtils.getUTCTime());

    public PerTenantUtilizationWriter(File rootDir, String filePrefix, String fileExtension)
    {
        super(rootDir, filePrefix, fileExtension);
    }

    @Override
    public void write(String... values) throws IOException
    {
        if (values.length < 1)
        {
            throw new IllegalArgumentException("Expected at least one argument");
        }

        String tenant = values[0];
        StringWriter writer = tenantToBuffer.get(tenant);

        if (writer == null)
        {
            writer = new StringWriter();
            tenantToBuffer.put(tenant, writer);

            CSVUtils.encodeAndWrite(writer, headers);
        }

        CSVUtils.encodeAndWrite(writer, values);

        // Checked after each row, so a flush happens as soon as one row pushes the buffer past the
        // limit.
        if (bufferSizeExceeded(writer))
        {
            flushToFile(writer, tenant);
        }
    }

    protected boolean bufferSizeExceeded(StringWriter writer)
    {
        return writer.getBuffer().length() > 8192;
    }

    protected void flushToFile(StringWriter writer, String tenant) throws IOException
    {
        writer.close();

        Writer fileWriter = createWriter(getFileNameForTenant(tenant));

        try
        {
            fileWriter.write(writer.getBuffer().toString());
        }
        finally
        {
            CMStreamUtils.quietClose(fileWriter);
        }

        // Replacing the value of an existing key is not a structural change to the HashMap, so
        // close can call this while iterating the entry set.
        tenantToBuffer.put(tenant, new StringWriter());
    }

    @Override
    public String getFileNameForTenant(String tenantName)
    {
        StringBuilder builder = new StringBuilder();

        builder.append(filePrefix).append("_");
        builder.append(timestamp);
        // A null tenant, which HashMap accepts as a key, yields a name like util_12345_.csv, while
        // tenant acme gives util_12345_acme.csv.
        builder.append("_").append(tenantName == null ? "" : tenantName);
        builder.append(".").append(fileExtension);

        return builder.toString();
    }

    protected Writer createWriter(String fileName) throws IOException
    {
        // Opened in append mode, so successive flushes for one tenant add to the same file.
        return new OutputStreamWriter(new FileOutputStream(new File(rootDir, fileName), true), "UTF-8");
    }

    @Override
    public void close() throws CMException
    {
        String tenant = null;

        try
        {
            for (Map.Entry<String, StringWriter> entry : tenantToBuffer.entrySet())
            {
                tenant = entry.getKey();

                StringWriter writer = entry.getValue();
                writer.flush();

                if (writer.getBuffer().length() > 0)
                {
                    flushToFile(writer, tenant);
                }
            }
        }
        catch (IOException e)
        {
            // tenant holds the key that was being flushed when the failure occurred, so the error
            // names that tenant's file.
            throw new CMException(e, "fileWriteError", new CMException.Parm[] { new CMException.Parm("file", getFileNameForTenant(tenant)) });
        }
    }

    @Override
    public List<String> getFileNames()
    {
        List<String> result = new ArrayList<String>();

        for (String tenant : tenantToBuffer.keySet())
        {
            result.add(getFileNameForTenant(tenant));
        }

        return result;
    }
}
