/*
 * Forwards each message to another target after XMLUtils.escape; close and getName pass straight
 * through.
 */
package com.norbevia.cm.diagnostics;

import com.norbevia.cmutils.xml.XMLUtils;

public class XMLReportTarget implements ReportTarget {
	ReportTarget out;
	public XMLReportTarget(ReportTarget target) {
		out = target;
	}

	public void close() {
		out.close();
	}
	
	public String getName()
	{
		return out.getName();
	}

	public void print(String msg) {
		out.print(XMLUtils.escape(msg));
	}
}
