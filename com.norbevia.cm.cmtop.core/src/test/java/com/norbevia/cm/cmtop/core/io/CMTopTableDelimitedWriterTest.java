/*
 * Checks that the delimited writer writes a header line of column names and then one line per row,
 * with fields joined by the given delimiter.
 */
package com.norbevia.cm.cmtop.core.io;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.CMTopRow;
import com.norbevia.cm.cmtop.core.data.CMTopTable;

import java.io.StringWriter;

import org.junit.Test;

public class CMTopTableDelimitedWriterTest
{
    @Test
    public void headerAndRowsHaveTheSameFields() throws Exception
    {
        CMTopMasterRow master = new CMTopMasterRow();
        master.addColumn("User Name", 0, null);
        // A unit is given for this column, but by the expected header it is not written into the
        // header line.
        master.addColumn("Elapsed Time", 1, "ms");
        CMTopTable table = new CMTopTable();
        table.setMasterRow(master);
        CMTopRow row = new CMTopRow();
        row.putEntry("User Name", "jdoe");
        row.putEntry("Elapsed Time", Long.valueOf(500));
        table.addRow(row);
        StringWriter out = new StringWriter();
        new CMTopTableDelimitedWriter(out, "\t").write(table);
        // Every line, the last one included, ends with the platform line separator, and the Long
        // value is written as plain digits.
        assertEquals("User Name\tElapsed Time" + System.lineSeparator() + "jdoe\t500" + System.lineSeparator(), out.toString());
    }
}
