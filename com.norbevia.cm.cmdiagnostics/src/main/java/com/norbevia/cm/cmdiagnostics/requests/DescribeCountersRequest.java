/*
 * Requests descriptions of named counters and collects the answers into a map keyed by counter
 * name. The constructor sizes the map to the number of requested names. buildDescriptionElement
 * writes one counter element per name inside the describe element. parse turns each counter child
 * of the response into a Counter holding its type and description.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class DescribeCountersRequest extends DescribeRequest {
	private HashMap<String, Counter> counters;
	private String[] counterNames;

	public DescribeCountersRequest(String[] counterNames) {
		this.counterNames = counterNames;
		this.counters = new HashMap<String, Counter>(counterNames.length);
	}

	@Override
	protected void buildDescriptionElement(Element describe) {
		for (String counter : counterNames) {
			describe.addElement("counter").setText(counter);
		}

	}

	public HashMap<String, Counter> getCounters() {
		return counters;
	}

	/**
	 * Only children named counter are read; any other child of diagnosticsResponse is skipped.
	 */
	public void parse(Document doc) throws CMToolsException {
		Element response = (Element) doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='diagnosticsResponse']");

		List<Element> children = response.elements();
		for (int i = 0; i < children.size(); i++) {
			Element child = children.get(i);
			if (child.getName().equals("counter"))
				parseCounter(child);
		}
	}

	/**
	 * A later counter with the same name replaces the earlier map entry.
	 */
	private void parseCounter(Element child) {
		String counterName = child.elementText("name");
		Counter counter = new Counter(counterName);
		counter.setType(child.elementText("type"));
		counter.setDescription(child.elementText("description"));
		counters.put(counterName, counter);
	}

}
