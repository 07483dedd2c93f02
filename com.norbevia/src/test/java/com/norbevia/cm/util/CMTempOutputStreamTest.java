package com.norbevia.cm.util;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CMTempOutputStreamTest {
	/**
	 * A file name is picked before a few bytes are written: the bytes are read back.
	 */
	@Test
	public void smallContentIsReadBackAfterAFileNameIsPicked() throws Exception {
		CMTempOutputStream os = new CMTempOutputStream();
		// The file name is picked while nothing has been written yet, which is the case this test
		// covers.
		os.ensureFileNameExists();
		os.write("abc".getBytes(StandardCharsets.UTF_8));
		os.close();

		InputStream is = os.getInputStream();
		byte[] read = CMStreamUtils.readInputStreamIntoByteArray(is);
		is.close();
		// The file is deleted only after the stream reading it is closed.
		os.delete();

		assertEquals("abc", new String(read, StandardCharsets.UTF_8));
	}
}
