/*
 * Checks that an ExternalRepositoryDataObject built from a size-wrapped stream gives back the same
 * bytes from getDataStream.
 */
package com.norbevia.cm.dbstore.binders;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.util.CMInputStreamWithSizeWrapper;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ExternalRepositoryDataObjectTest {
	/**
	 * Data handed over as a stream with its size reaches the repository as that stream.
	 */
	@Test
	public void aStreamWithItsSizeIsHandedOnAsThatStream() throws Exception {
		byte[] data = "abc".getBytes(StandardCharsets.UTF_8);
		// The size given to the wrapper is the exact byte length, 3 for "abc".
		ExternalRepositoryDataObject dataObject = new ExternalRepositoryDataObject(
				new CMInputStreamWithSizeWrapper(new ByteArrayInputStream(data), data.length));

		assertEquals("abc", new String(CMStreamUtils.readInputStreamIntoByteArray(dataObject.getDataStream()),
				StandardCharsets.UTF_8));
	}
}
