package com.norbevia.cm.cmtop.core.io;

import com.norbevia.cm.cmtop.core.data.CMTopRow;
import com.norbevia.cm.cmtop.core.data.CMTopTable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * Writes a table as a header line of column names followed by one delimited line per row, in the
 * master row's column order.
 */
public class CMTopTableDelimitedWriter implements CMTopTableWriter
{

    /** name says it all */
    private String m_delimiter;
    /** name says it all */
    private PrintWriter m_writer;
    
    /**
     * build this baby.
     * @param writer where we write
     * @param delimiter the delimiter you want to use
     */
    public CMTopTableDelimitedWriter(Writer writer, String delimiter)
    {
      m_writer = new PrintWriter(writer);
      m_delimiter = delimiter;
    }
    
    /**
     * @see com.norbevia.cm.cmtop.core.io.CMTopTableWriter#write(com.norbevia.cm.cmtop.core.data.CMTopTable)
     */
    public void write(CMTopTable table) throws IOException
    {
      outputColumns(table);
      outputRows(table);
      m_writer.flush();
    }
    
    /**
     * output the column names
     * @param table where to get the data from
     */
    private void outputColumns(CMTopTable table)
    {
      String[] columnNames = table.getMasterRow().getColumnNames();
      // A table with no columns produces no output at all, not even rows.
      if (columnNames == null || columnNames.length <= 0) return;

      for (int i = 0; i < columnNames.length-1; i++)
      {
        m_writer.print(columnNames[i]);
        // The header uses a single delimiter between names, as the rows do, so
        // header and data lines split into the same field counts.
        m_writer.print(m_delimiter);
      }
      m_writer.println(columnNames[columnNames.length-1]);
    }  

    /**
     * output the column rows 
     * @param table where to get the data from
     */
    private void outputRows(CMTopTable table)
    {
      String[] columnNames = table.getMasterRow().getColumnNames();
      if (columnNames == null || columnNames.length <= 0) return;

      // Rows are looked up by column name, so each row must hold an entry for every master column;
      // a missing one prints "null".
      List rows = table.getRows();
      Iterator it = rows.iterator(); 
      while(it.hasNext())
      {
        CMTopRow curRow = (CMTopRow)it.next();
        for (int i = 0; i < columnNames.length-1; i++)
        {
          m_writer.print(curRow.getEntry(columnNames[i]));
          m_writer.print(m_delimiter);
        }
        
        // The last column ends the line without a trailing delimiter.
        m_writer.println(curRow.getEntry(columnNames[columnNames.length-1]));
      }   
    }  

    /**
     * @see com.norbevia.cm.cmtop.core.io.CMTopTableWriter#flush()
     */
    public void flush() throws IOException
    {
      m_writer.flush();
    }

    /**
     * @see com.norbevia.cm.cmtop.core.io.CMTopTableWriter#close()
     */
    public void close() throws IOException
    {
      m_writer.close();
    }
}
