/*
 * Base for the diagnostics requests. buildSoapBody adds a diagnostics element in the given bus
 * namespace to the SOAP body, then subclasses fill it through buildDiagnosticsElement.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import com.norbevia.cm.cmtools.core.request.CMRequest;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public abstract class DiagnosticsRequest extends CMRequest {
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		Element diagnostics = soapBody.addElement(new QName("diagnostics", biBusNS));
		buildDiagnosticsElement(diagnostics);
	}

	protected abstract void buildDiagnosticsElement(Element diagnostics);

}
