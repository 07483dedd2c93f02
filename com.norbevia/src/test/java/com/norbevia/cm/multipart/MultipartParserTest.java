/*
 * Feeds hand-built multipart/related bodies to MultipartParser behind a proxy request that answers
 * only the content length, content type and header calls. Each body runs with a stream that
 * supports mark and with one that does not, so both part readers are exercised. parser() reads and
 * checks the SOAP part first. attachment() then takes the single attachment as a temp file,
 * gunzips it if it is stored compressed, and requires that no further part follows.
 */
package com.norbevia.cm.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Multipart request bodies parsed as the request manager does: the SOAP part first, then each
 * attachment spooled by RequestFileAttachment. Request streams that support mark are read by
 * BufferedPartInputStream, others by PartInputStream.
 */
public class MultipartParserTest {
	/**
	 * The boundary is XYZ, and start names the Content-ID of the SOAP part.
	 */
	private static final String TYPE = "multipart/related; boundary=\"XYZ\"; type=\"text/xml\"; start=\"<soap>\"";

	private static MultipartParser parser(String body, boolean markSupported) throws Exception {
		// body.length() equals the byte count because ISO-8859-1 maps each char to one byte. Every
		// getHeader call gets TYPE whatever header is asked for.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(MultipartParserTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> {
					if (m.getName().equals("getContentLength"))
						return body.length();
					return m.getName().equals("getHeader") || m.getName().equals("getContentType") ? TYPE : null;
				});
		InputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1));
		// FilterInputStream would pass on the ByteArrayInputStream's true; the override hides mark
		// support.
		if (!markSupported)
			in = new FilterInputStream(in) {
				@Override
				public boolean markSupported() {
					return false;
				}
			};
		MultipartParser parser = new MultipartParser(req, in, 1 << 20);
		// The SOAP part must be consumed before readNextPartTempFile can reach the attachment.
		assertEquals("<soap/>", new String(parser.readNextPartByteArray().getBytes(), StandardCharsets.ISO_8859_1));
		return parser;
	}

	/** A body with the SOAP part and one attachment; data ends with the line break before the boundary. */
	private static String body(String headers, String data) {
		// Data runs straight into the closing boundary, so the line break the caller ends data
		// with is the delimiter's own.
		return "--XYZ\r\nContent-Type: text/xml\r\nContent-ID: <soap>\r\n\r\n<soap/>\r\n--XYZ\r\n"
				+ "Content-Type: text/plain\r\nContent-ID: <a1>\r\n" + headers + "\r\n" + data + "--XYZ--\r\n";
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** The single attachment of the body, as stored: gunzipped when it is kept compressed. */
	private static String attachment(String body, boolean markSupported) throws Exception {
		MultipartParser parser = parser(body, markSupported);
		RequestFileAttachment part = parser.readNextPartTempFile();
		InputStream in = part.getTempInputStream();
		String data = new String(readAll(part.isCompressed() ? new GZIPInputStream(in) : in), StandardCharsets.ISO_8859_1);
		assertNull(parser.readNextPartTempFile());
		return data;
	}

	@Test
	public void partEndsAtBoundaryAfterEmptyLinePercentSignsOrEarlierNearMatch() throws Exception {
		// "abc\n\n" gives "abc\n": the last line break belongs to the boundary, while the empty
		// line before it is data.
		assertEquals("abc\n", attachment(body("", "abc\n\n"), true));
		assertEquals("ab%%", attachment(body("", "ab%%\n"), false));
		// The first 8192 bytes hold a line starting "--X" and end inside the next "\n--" line.
		StringBuilder data = new StringBuilder("1\n--XA");
		// At 8189 characters, appending "\n--QQ" puts "\n--" at offsets 8189 to 8191, so the first
		// 8192 characters end inside a near match that is not the boundary.
		while (data.length() < 8189)
			data.append('a');
		data.append("\n--QQ");
		assertEquals(data.toString(), attachment(body("", data + "\r\n"), true));
	}

	@Test
	public void quotedPrintableSoftBreakWithBareLineFeedKeepsNextCharacter() throws Exception {
		String headers = "Content-Transfer-Encoding: quoted-printable\r\n";
		// "ab=\n" is a soft break with a bare line feed and "cd=\r\n" one with CRLF, while "=3D"
		// decodes to "=", which gives "abcdef=".
		for (boolean markSupported : new boolean[] { true, false })
			assertEquals("abcdef=", attachment(body(headers, "ab=\ncd=\r\nef=3D\r\n"), markSupported));
	}

	@Test
	public void gzipBase64UploadIsStoredAsItsGzipData() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("hello gzip".getBytes(StandardCharsets.ISO_8859_1));
		}
		String headers = "Content-Encoding: gzip\r\nContent-Transfer-Encoding: base64\r\n";
		for (boolean markSupported : new boolean[] { true, false }) {
			MultipartParser parser = parser(body(headers, Base64.getMimeEncoder().encodeToString(gz.toByteArray()) + "\r\n"), markSupported);
			RequestFileAttachment part = parser.readNextPartTempFile();
			assertTrue(part.isCompressed());
			// The stored bytes equal the gzip bytes: base64 is decoded but the gzip data is kept
			// as sent.
			assertArrayEquals(gz.toByteArray(), readAll(part.getTempInputStream()));
			// 10 is the length of "hello gzip", the uncompressed text, not the gzip length.
			assertEquals(10, part.getSize());
			assertNull(parser.readNextPartTempFile());
		}
	}
}
