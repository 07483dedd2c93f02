/*
 * Base for describe requests: it adds a describe element under diagnostics, and subclasses then
 * fill it with their entries.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import org.dom4j.Element;

public abstract class DescribeRequest extends DiagnosticsRequest {
	@Override
	protected void buildDiagnosticsElement(Element diagnostics) {
		Element describe = diagnostics.addElement("describe");
		buildDescriptionElement(describe);
	}

	protected abstract void buildDescriptionElement(Element describe);

}
