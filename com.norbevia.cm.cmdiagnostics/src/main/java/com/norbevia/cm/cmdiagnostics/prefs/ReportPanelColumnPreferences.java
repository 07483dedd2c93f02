/*
 * Holds per-column report settings, format and width, in a map keyed by column name. Every public
 * getter or setter goes through getPreferences, which creates and stores a default entry for an
 * unseen column. So merely reading a column records it, and the writer will then save it. The
 * package-level add and getPrefs methods serve the reader and writer.
 */
package com.norbevia.cm.cmdiagnostics.prefs;

import com.norbevia.cm.cmdiagnostics.ui.report.ColumnFormat;

import java.util.Collection;
import java.util.HashMap;

public class ReportPanelColumnPreferences
{
	public class ColumnPrefs
	{
		public String columnName;
		public ColumnFormat format;
		public int width;

		private ColumnPrefs(String columnName, ColumnFormat format, int width)
		{
			this.columnName = columnName;
			this.format = format;
			this.width = width;
		}

		private ColumnPrefs(String columnName)
		{
			this(columnName, DEFAULT_FORMAT, DEFAULT_WIDTH);
		}
	}

	/**
	 * Mutable statics shared by all instances; changing them affects only entries created
	 * afterwards.
	 */
	public static ColumnFormat	DEFAULT_FORMAT = ColumnFormat.FORMAT_RAW;
	public static int			DEFAULT_WIDTH	= 150;

	/**
	 * One entry per column name; adding a name again replaces the earlier entry.
	 */
	private HashMap<String, ColumnPrefs> columnPreferences = new HashMap<String, ColumnPrefs>();

	private void addPreferences(ColumnPrefs prefs)
	{
		columnPreferences.put(prefs.columnName, prefs);
	}

	Collection<ColumnPrefs> getPrefs()
	{
		// Returns the map's live values view rather than a snapshot.
		return columnPreferences.values();
	}
	
	void addPreferences(String columnName, ColumnFormat format, int width)
	{
		ColumnPrefs prefs = new ColumnPrefs(columnName, format, width);
		addPreferences(prefs);
	}
	
	/**
	 * On first request a column gets FORMAT_RAW and width 150 and is stored. The entry returned is
	 * the one held in the map, so the setters below change stored state directly.
	 */
	public ColumnPrefs getPreferences(String columnName)
	{
		ColumnPrefs prefs = columnPreferences.get(columnName);
		if (prefs == null) {
			prefs = new ColumnPrefs(columnName);
			addPreferences(prefs);
		}
		return columnPreferences.get(columnName);
	}

	public ColumnFormat getColumnFormat(String columnName)
	{
		ColumnPrefs prefs = getPreferences(columnName);
		return prefs.format;
	}
	
	public void setColumnFormat(String columnName, ColumnFormat format)
	{
		ColumnPrefs prefs = getPreferences(columnName);
		prefs.format = format;
	}
	
	public int getColumnWidth(String columnName)
	{
		ColumnPrefs prefs = getPreferences(columnName);
		return prefs.width;
	}

	public void setColumnWidth(String columnName, int width)
	{
		ColumnPrefs prefs = getPreferences(columnName);
		prefs.width = width;
	}

}
