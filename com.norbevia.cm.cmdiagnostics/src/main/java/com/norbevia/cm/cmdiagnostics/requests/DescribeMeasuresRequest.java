/*
 * Requests descriptions of named measures and turns the response into Measure objects. parse hands
 * the counter map given at construction to a MeasureParser. That parser builds one Measure from
 * each measure child of the response, and the list keeps document order.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.parsing.MeasureParser;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class DescribeMeasuresRequest extends DescribeRequest {
	private List<Measure> measures;
	private String[] measureNames;
	private Map<String, Counter> counters;

	public DescribeMeasuresRequest(String measureName, Map<String, Counter> counters) {
		this(new String[] { measureName }, counters);
	}

	public DescribeMeasuresRequest(String[] measureNames, Map<String, Counter> counters) {
		this.measureNames = measureNames;
		this.counters = counters;
	}

	@Override
	protected void buildDescriptionElement(Element describe) {
		for (String measure : measureNames) {
			describe.addElement("measure").setText(measure);
		}

	}

	/**
	 * Each call builds a new list, so getMeasures returns null until parse has run.
	 */
	public void parse(Document doc) throws CMToolsException {
		MeasureParser parser = new MeasureParser(counters);

		Element response = (Element) doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='diagnosticsResponse']");

		List<Element> children = response.elements();
		measures = new ArrayList<Measure>();
		for (int i = 0; i < children.size(); i++) {
			Element child = children.get(i);
			// Children other than measure elements are ignored.
			if (child.getName().equals("measure"))
				measures.add(parser.parseMeasure(child));
		}
	}

	public List<Measure> getMeasures() {
		return measures;
	}
}
