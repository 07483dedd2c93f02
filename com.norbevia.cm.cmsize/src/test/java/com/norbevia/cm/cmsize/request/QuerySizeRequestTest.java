/*
 * Parses a canned querySize reply into a QuerySizeRequest and checks the per-object items and the
 * request's totals. The reply has one folder with two size pieces by object class, and only the
 * output piece also carries a data size. The second test strips the size elements to see how
 * missing sizes count.
 */
package com.norbevia.cm.cmsize.request;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.cmsize.model.QuerySizeResponseItem;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class QuerySizeRequestTest {

	/** querySize as the CM answers it: per object, its sizes by class */
	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SOAP-ENV:Envelope"
			+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
			+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <SOAP-ENV:Header>\r\n"
			+ "  \t<bus:biBusHeader xsi:type=\"bus:biBusHeader\"/>\r\n  </SOAP-ENV:Header>\r\n  <SOAP-ENV:Body>\r\n"
			+ "\t<cm:querySizeResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n"
			+ "\t\t<queryResult xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[1]\">\r\n"
			+ "\t\t\t<item xsi:type=\"cm:folder\">\r\n"
			+ "\t\t\t\t<searchPath xsi:type=\"cm:stringProp\"><value xsi:type=\"xsd:string\">/content/folder[@name='Samples']</value></searchPath>\r\n"
			+ "\t\t\t\t<defaultName xsi:type=\"cm:tokenProp\"><value xsi:type=\"xsd:string\">Samples</value></defaultName>\r\n"
			+ "\t\t\t\t<sizeInfoArray xsi:type=\"cm:sizeInfoArrayProp\"><value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:sizeInfo[2]\">"
			+ "<item xsi:type=\"cm:sizeInfo\"><objectClass>report</objectClass><count>12</count><size>40960</size></item>"
			+ "<item xsi:type=\"cm:sizeInfo\"><objectClass>output</objectClass><count>3</count><size>2048</size>"
			+ "<dataSize>1024</dataSize></item></value></sizeInfoArray>\r\n"
			+ "\t\t\t</item>\r\n\t\t</queryResult>\r\n\t</cm:querySizeResponse>\r\n  </SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n";

	@Test
	public void sizesByClassAreReadAndTotalled() throws Exception {
		QuerySizeRequest request = new QuerySizeRequest("/content/*");
		request.parse(DocumentHelper.parseText(REPLY));

		assertEquals(1, request.getResponseItems().size());
		QuerySizeResponseItem samples = request.getResponseItems().get(0);
		assertEquals("/content/folder[@name='Samples']", samples.getSearchPath());
		assertEquals("Samples", samples.getProperty("defaultName"));
		// Pieces are looked up by object class; dataSize is only present on the output piece, so
		// it is read from that piece's own element.
		assertEquals(3, samples.getInfoPieceForObjectClass("output").count);
		assertEquals(1024, samples.getInfoPieceForObjectClass("output").dataSize);
		// The total count adds the counts of all pieces: 12 for report plus 3 for output gives 15.
		assertEquals(15, request.getTotalCount());
		// The total size adds only the size elements: 40960 plus 2048 gives 43008, and the output
		// piece's dataSize of 1024 is not included.
		assertEquals(43008, request.getTotalSize());
	}

	@Test
	public void piecesWithoutSizeAddNothingToTheTotalSize() throws Exception {
		QuerySizeRequest request = new QuerySizeRequest("/");
		// Both size elements are removed, while the counts and the dataSize stay in the reply.
		request.parse(DocumentHelper.parseText(REPLY.replace("<size>40960</size>", "").replace("<size>2048</size>", "")));

		// With no size in any piece, parsing must still succeed and the total size must be 0.
		assertEquals(0, request.getTotalSize());
	}
}
