package com.norbevia.cm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CMStringToUTF8InputStreamTest {
	/** A character outside the BMP whose two chars straddle the 1024-char chunk end, read byte by byte. */
	@Test
	public void singleByteReadsKeepACharacterAcrossTheChunkEnd() throws Exception {
		StringBuilder text = new StringBuilder();
		// With 1023 'a's the pair sits at chars 1023 and 1024, split by the 1024-char chunk end.
		for (int i = 0; i < 1023; i++)
			text.append('a');
		text.append("\uD83D\uDE00b");
		CMStringToUTF8InputStream in = new CMStringToUTF8InputStream(text.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		assertArrayEquals(text.toString().getBytes(StandardCharsets.UTF_8), out.toByteArray());
		// Nothing is left once read has returned -1.
		assertEquals(0, in.available());
	}
}
