/*
 * Exposes the CRC-32 of the bytes written so far.
 */
package com.norbevia.cm.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class CMGZIPOutputStream extends GZIPOutputStream {
	
	public CMGZIPOutputStream(OutputStream out) throws IOException {
		super(out);
	}

	public CMGZIPOutputStream(OutputStream out, int size) throws IOException {
		super(out, size);
	}

	public long getCRC() {
		// Reads GZIPOutputStream's protected checksum.
		return crc.getValue();
	}
}
