/*
 * Contract for result writers. The two implementations here expect writeDocStart once, then write
 * for each item, then writeDocEnd, then close.
 */
package com.norbevia.cm.cmsize.io;

import com.norbevia.cm.cmsize.model.QuerySizeResponseItem;

import java.io.IOException;

public interface QuerySizeResponseItemWriter {
	public void writeDocStart() throws IOException;
	public void writeDocEnd() throws IOException;
	public void write(QuerySizeResponseItem item) throws IOException;
	public void close() throws IOException;

}
