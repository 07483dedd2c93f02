/*
 * Serialises every stored column preference into a preferences document, with one columnPref per
 * column holding its name, width and format name. This is the shape ReportColumnPreferencesReader
 * reads. Entries come out in HashMap value order, so their sequence is not fixed.
 */
package com.norbevia.cm.cmdiagnostics.prefs;

import java.io.IOException;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class ReportColumnPreferencesWriter
{

	public static void write(Writer writer, ReportPanelColumnPreferences prefs) throws IOException
	{
		Document doc = DocumentFactory.getInstance().createDocument();
		Element prefsElement = doc.addElement("preferences");

		for (ReportPanelColumnPreferences.ColumnPrefs preference: prefs.getPrefs())
		{
			Element prefEle = prefsElement.addElement("columnPref");
			prefEle.addElement("column").addText(preference.columnName);
			prefEle.addElement("width").addText(Integer.toString(preference.width));
			// Stores the format's name, which the reader maps back through
			// ColumnFormat.getColumnFormat.
			prefEle.addElement("format").addText(preference.format.getFormatName());
		}
		
		XMLWriter xmlWriter = new XMLWriter(writer);
		xmlWriter.write(doc);
		xmlWriter.close();
		
	}
}
