/*
 * Writes a CMTopTable as pretty-printed XML with dom4j. The buildTableElement method first
 * describes the schema from the master row as a columns list, giving each column a name, a data
 * type and optional units. It then adds a rows list in which each row has one entry element for
 * each name from getColumnNames, in that order. Entries carry no column name, only their position.
 * The write method builds a fresh document on each call, writes it and flushes it.
 */
package com.norbevia.cm.cmtop.core.io;

import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.CMTopRow;
import com.norbevia.cm.cmtop.core.data.CMTopTable;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class CMTopTableXMLOutputter implements CMTopTableWriter
{

  /** name says it all */
  private XMLWriter m_writer;
  
  /**
   * build this baby.
   * @param writer where to output
   */
  public CMTopTableXMLOutputter(Writer writer)
  {
    // The underlying Writer is owned by this object once close is called, because closing the
    // XMLWriter closes it.
    m_writer = new XMLWriter(writer, OutputFormat.createPrettyPrint());
  }
  
  /**
   * @see com.norbevia.cm.cmtop.core.io.CMTopTableWriter#write(com.norbevia.cm.cmtop.core.data.CMTopTable)
   */
  public void write(CMTopTable table) throws IOException
  {
    Document result = DocumentHelper.createDocument();
    buildTableElement(result, table);
    m_writer.write(result);
    m_writer.flush();
  }
  
  /**
   * sticks a table node in the <code>Document</code>
   * @param doc where to stick it 
   * @param table the table to output 
   */
  private void buildTableElement(Document doc, CMTopTable table)
  {
    Element tableRoot = doc.addElement("CMTopTable");
    Element columnNode = tableRoot.addElement("columns");
    CMTopMasterRow schema = table.getMasterRow();
    // Columns are read by index from zero up to getEntriesLength, with the name, type and units
    // all taken at the same index.
    for (int i = 0; i < schema.getEntriesLength(); i++)
    {
      Element curColumn = columnNode.addElement("column");
      curColumn.addElement("name").addText(schema.getColumnName(i));
      // The numeric data type code is turned into its text name before it is stored.
      curColumn.addElement("dataType").addText(CMTopConstants.dataTypeIntToString(schema.getDataType(i)));
      String units = schema.getUnits(i);
      // When units is null the element is left out, so a column has two or three children.
      if (units != null)
      {
        curColumn.addElement("units").addText(units);
      }
    }
    
    String[] columns = schema.getColumnNames();
    Element rowsNode = tableRoot.addElement("rows");
    List rows = table.getRows();
    // Rows are written in the order the getRows list holds them.
    for (int x = 0; x < rows.size(); x++)
    {
      CMTopRow curRow = (CMTopRow)rows.get(x);
      Element curRowNode = rowsNode.addElement("row");
      for (int y = 0; y < columns.length; y++)
      { 
        Object rowEntry = curRow.getEntry(columns[y]);
        String text;
        // Date entries use the shared DATETIME_FORMAT, so every timestamp comes out in one fixed
        // text form.
        if (rowEntry instanceof Date)
        {
          text = CMTopConstants.DATETIME_FORMAT.format((Date)rowEntry);
        }
        else
        {
          // Every other entry is written through toString, so entries must not be null here.
          text = rowEntry.toString();
        }
        curRowNode.addElement("entry").addText(text);
      }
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
