/*
 * Writes all CSV rows, headers first, to one file whose name is fixed when the writer is built;
 * the file is opened on the first write and kept open until close.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.csv.CSVUtils;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public class SingleFileUtilizationWriter extends UtilizationWriter
{
    /**
     * Field initializers run after the superclass constructor, so filePrefix and fileExtension are
     * already set when the name is built, for example util_12345.csv.
     */
    private String fileName = createFileName();
    private Writer writer;

    public SingleFileUtilizationWriter(File rootDir, String filePrefix, String fileExtension)
    {
        super(rootDir, filePrefix, fileExtension);
    }

    @Override
    public void write(String... values) throws IOException
    {
        if (writer == null)
        {
            writer = createWriter();

            CSVUtils.encodeAndWrite(writer, headers);
        }

        CSVUtils.encodeAndWrite(writer, values);
    }

    private String createFileName()
    {
        StringBuilder builder = new StringBuilder();

        builder.append(filePrefix).append("_");
        builder.append(getTimestamp());
        builder.append(".").append(fileExtension);

        return builder.toString();
    }

    protected String getTimestamp()
    {
        return String.valueOf(CMDateUtils.getUTCTime());
    }

    @Override
    public String getFileNameForTenant(String tenantName)
    {
        return fileName;
    }

    protected Writer createWriter() throws IOException
    {
        // Not opened in append mode, so an existing file of the same name is replaced.
        return new OutputStreamWriter(new FileOutputStream(new File(rootDir, fileName)), "UTF-8");
    }

    @Override
    public void close()
    {
        CMStreamUtils.quietClose(writer);
    }

    @Override
    public List<String> getFileNames()
    {
        // The name is returned even if write was never called, in which case no file was created.
        return Arrays.asList(fileName);
    }

}
