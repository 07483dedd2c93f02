/*
 * Receives a finished report, both as a parsed table and as raw text.
 */
package com.norbevia.cm.cmdiagnostics.data;

import com.norbevia.cm.cmdiagnostics.model.ReportTable;

public interface ReportCallback {
	public void reportReturned(ReportTable table, String unparsedReport);
}
