package com.norbevia.cm.cmtester.data;

import com.norbevia.cm.cmtester.request.CMTesterRequest;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * A request sent from the tester as the history lists it: captioned by its method, with a tooltip
 * naming method and search path.
 */
public class RequestHistoryItem {
	/**
	 * Parses the request's recorded SOAP text once to fill in the caption, the tooltip and, for
	 * full envelopes, requestBody. A typical tooltip is "Method: query" and "SearchPath: /content"
	 * on two lines.
	 */
	public RequestHistoryItem(CMTesterRequest request) {
		// Ids start at "h1" and count up for as long as the class is loaded. They are never
		// reused.
		this.historyID = "h" + (++lastHistoryID);
		this.request = request;
		// The creation time is the sort key, so entries added later sort above earlier ones.
		this.lastUsed = System.currentTimeMillis();
		// A fresh reader per item, configured before it reads the request text.
		SAXReader saxr = new SAXReader();
		try {
			// external entities and DTDs are not resolved
			saxr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// parser does not support one of the features
		}
		String method = null;
		String searchPath = null;
		Document fullRequestDoc;
		try {
			// Only the request as recorded for the history is parsed, not the editor content.
			fullRequestDoc = saxr.read(new StringReader(request.getHistorySOAPRequest()));
			
			// Matching on local names finds the method element under Envelope/Body whatever
			// namespace prefix the SOAP document uses.
			Element cmMethodEle = (Element)fullRequestDoc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*");
			// The extracted body is only kept for full-envelope requests; for other requests
			// the content is already the body and reflect uses it directly.
			if (request.isFullEnvelope() && (cmMethodEle != null)) {
				requestBody = cmMethodEle.asXML();
			}
			if (cmMethodEle == null) {
				// The method name becomes the table caption and the sort-independent label of
				// this entry.
				this.caption = "Unknown";
			} else {
				// The caption is the element's local name, without its prefix.
				this.caption = cmMethodEle.getName();
				// Only a direct "search" child supplies the search path. Without one, the tooltip
				// has only the Method line.
				Element searchPathEle = cmMethodEle.element("search");
				if (searchPathEle != null) {
					searchPath = searchPathEle.getText();
				}
			}
			
		} catch (DocumentException e) {
			this.caption = "Unknown";
		}
		// On parse failure or a missing body, the caption is "Unknown", so the tooltip still
		// has a Method line.
		method = this.caption;
		
		StringBuffer buf = new StringBuffer();
		if (method != null) {
			buf.append("Method: ").append(method).append("\n");
		}
		if (searchPath != null) {
			buf.append("SearchPath: ").append(searchPath).append("\n");
		}
		// The caption is set on every path, so the Method line is always present and the
		// buffer ends in a newline; this strips that trailing newline from the tooltip.
		buf.deleteCharAt(buf.length()-1);
		this.tooltip = buf.toString();
	}

	public CMTesterRequest request;
	public long lastUsed;
	public String caption;
	public String requestBody;
	public String tooltip;

	private static int lastHistoryID = 0;
	private String historyID;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * @return "h" followed by a number that no other history item of this session has
	 */
	public String getHistoryID() {
		return historyID;
	}

	public CMTesterRequest getRequest() {
		return request;
	}
}
