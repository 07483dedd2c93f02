/*
 * Writes each message unchanged to a PrintStream and closes that stream on close; only the
 * two-argument constructor passes a name on.
 */
package com.norbevia.cm.diagnostics;

import java.io.PrintStream;

public class StreamTarget extends AbstractReportTarget {
	private PrintStream output_;
	public StreamTarget(PrintStream output) {
		output_ = output;
	}
	
	public StreamTarget(PrintStream output, String name){
		super(name);
		output_ = output;
	}

	public void close() {
		output_.close();
	}

	public void print(String msg) {
		output_.print(msg);
	}
}
