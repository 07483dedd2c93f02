/*
 * Destination for report text, written in pieces by print and then closed.
 */
package com.norbevia.cm.diagnostics;

public interface ReportTarget {
	public void print(String msg);
	public void close();
	public String getName();
}
