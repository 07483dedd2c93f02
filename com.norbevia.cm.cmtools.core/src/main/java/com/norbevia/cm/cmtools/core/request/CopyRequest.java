/*
 * Builds the SOAP body of the CM copy method from the object references added to it and a target
 * search path, with the copy always marked recursive. The references are written through
 * DeleteRequest's objects-array helper, so copy and delete share one item layout. Nothing is read
 * back from the response, and the target path must be set before buildSoapBody runs.
 */
package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.dnd.CMObjectReference;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The CM copy method: copies objects, with everything below them, under a target object.
 */
public class CopyRequest extends CMRequest {

	private String targetPath;
	/**
	 * References are written in the order they were added, and duplicates are kept.
	 */
	private List<CMObjectReference> objects = new ArrayList<CMObjectReference>();

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void addObjectToBeCopied(CMObjectReference reference) {
		objects.add(reference);
	}

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		// The method element goes in the biBus namespace given by the renderer.
		Element copy = soapBody.addElement(new QName("copy", biBusNS));
		// The array type carries the count, so two references give "bus:baseClass[2]".
		DeleteRequest.addObjectReferences(copy, objects);
		XMLRequestRenderer.addElementTo(copy, "target", "bus:searchPathSingleObject", targetPath);
		Element options = XMLRequestRenderer.addElementTo(copy, "options", "bus:copyOptions", null);
		// Recursive is fixed to true, so children are copied with each object.
		XMLRequestRenderer.addElementTo(options, "recursive", "xsd:boolean", "true");
	}

	@Override
	public void parse(Document doc) throws CMToolsException {
		// the copied objects are read again by the tree refresh
	}
}
