/*
 * Loads column display preferences from an XML stream into a ReportPanelColumnPreferences object,
 * one entry per columnPref element under the preferences root. Width and format fall back to the
 * class defaults when the stored values cannot be used, so bad entries are kept rather than
 * rejected. The input shape is the one ReportColumnPreferencesWriter produces.
 */
package com.norbevia.cm.cmdiagnostics.prefs;

import com.norbevia.cm.cmdiagnostics.ui.report.ColumnFormat;

import java.io.Reader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ReportColumnPreferencesReader
{

	/**
	 * <preferences>
	 *   <columnPref>
	 *     <column>columnname</column>
	 *     <width>150</width>
	 *     <format>Formatted Decimal</format>
	 *   </columnPref>
	 * </preferences>
	 * 
	 * @param reader
	 * @param preferences
	 * @throws DocumentException
	 */
	public static void read(Reader reader, ReportPanelColumnPreferences preferences)
			throws DocumentException
	{
		SAXReader saxReader = new SAXReader();
		// keep external entities and DTDs from being resolved
		try
		{
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{}
		// If the reader rejects one of the feature settings, the SAXException is dropped, any
		// remaining setFeature calls are skipped, and reading goes on.
		Document doc = saxReader.read(reader);

		// Only columnPref elements directly under the root preferences element are read; others
		// are ignored.
		List<Node> prefs = doc.selectNodes("/preferences/columnPref");
		for (Node cp : prefs)
		{
			Element colPref = (Element) cp;
			String columnName = colPref.elementText("column");
			String formatName = colPref.elementText("format");
			String widthString = colPref.elementText("width");
			int width = ReportPanelColumnPreferences.DEFAULT_WIDTH;

			try
			{
				// A missing width gives null, and text such as "wide" fails to parse; in both
				// cases width stays at DEFAULT_WIDTH, 150.
				width = Integer.parseInt(widthString);
			}
			catch (NumberFormatException e)
			{}

			ColumnFormat format = ColumnFormat.getColumnFormat(formatName);
			if (format == null)
			{
				format = ReportPanelColumnPreferences.DEFAULT_FORMAT;
			}

			// A missing column child gives a null name. A column listed twice keeps its last
			// entry, because entries are stored in a map keyed by name.
			preferences.addPreferences(columnName, format, width);
		}
	}
}
