/*
 * Stream target whose close does nothing, so the wrapped PrintStream stays open after the report
 * is closed.
 */
package com.norbevia.cm.diagnostics;

import java.io.PrintStream;

public class ResponseStreamTarget extends StreamTarget {
	public ResponseStreamTarget(PrintStream output) {
		super(output);		
	}
	
	public ResponseStreamTarget(PrintStream output, String name){
		super(output, name);
	}
	
	@Override
	public void close() {
	}
}
