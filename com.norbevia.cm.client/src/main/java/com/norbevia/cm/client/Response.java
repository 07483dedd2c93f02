package com.norbevia.cm.client;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class will be used to set header fields and write out the output
 * to the user of this remote service.
 */
public interface Response {
	/**
	 * Get the output stream to send data back to the requestor
	 * @return
	 */
	OutputStream getOutputStream() throws IOException;
	/**
	 * Set a response header value.
	 */
	void setHeader(String headerName, String headerVal);
}
