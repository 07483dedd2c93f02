/*
 * Asks the server to list its counters and reads the text of each item under the response's
 * counters element into an array, in document order.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import com.norbevia.cm.cmtools.core.exceptions.ParsingException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ListCountersRequest extends DiagnosticsRequest {
	private String[] counters;

	@Override
	protected void buildDiagnosticsElement(Element diagnostics) {
		diagnostics.addElement("list").setText("counters");
	}

	public String[] getCounters() {
		return counters;
	}

	public void parse(Document doc) throws ParsingException {
		Element countersEle = (Element) doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='diagnosticsResponse']/counters");
		// A response without a counters element raises an exception rather than giving an empty
		// list; a counters element with no items yields a zero-length array.
		if (countersEle == null)
			throw new ParsingException("No counters returned from 'list' diagnostics request.");

		List<Element> counterNames = countersEle.elements("item");
		counters = new String[counterNames.size()];

		for (int i = 0; i < counterNames.size(); i++) {
			counters[i] = counterNames.get(i).getText();
		}

	}
}
