/*
 * Describes a closeable piece of content: its type, stored and uncompressed lengths, compression,
 * and a stream over it.
 */
package com.norbevia.cm.rest.handlers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface ContentProperty extends Closeable {

	boolean isCompressed();
	String getContentType();
	long getContentLength();
	long getUncompressedContentLength();

	boolean hasContent();
	InputStream getInputStream() throws IOException;
}
