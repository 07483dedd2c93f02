package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.dnd.CMObjectReference;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The CM delete method for a list of objects.
 */
public class DeleteRequest extends CMRequest {

	private List<CMObjectReference> objects;
	private boolean force;
	private boolean recursive;

	/**
	 * @param force delete even objects the user could not otherwise delete (as the delete option)
	 * @param recursive delete the objects' children too
	 */
	public DeleteRequest(List<CMObjectReference> objects, boolean force, boolean recursive) {
		// The list is kept, not copied, so changes made to it before the send are included.
		this.objects = objects;
		this.force = force;
		this.recursive = recursive;
	}

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		Element delete = soapBody.addElement(new QName("delete", biBusNS));
		// An empty list writes bus:baseClass[0] with no items.
		addObjectReferences(delete, objects);
		Element options = XMLRequestRenderer.addElementTo(delete, "options", "bus:deleteOptions", null);
		XMLRequestRenderer.addElementTo(options, "force", "xsd:boolean", String.valueOf(force));
		XMLRequestRenderer.addElementTo(options, "recursive", "xsd:boolean", String.valueOf(recursive));
	}

	/**
	 * Writes objects/item (typed by the object class) with the searchPath of each reference.
	 */
	static void addObjectReferences(Element method, List<CMObjectReference> references) {
		// Package-private so that CopyRequest writes the same array.
		Element objects = XMLRequestRenderer.addElementTo(method, "objects", "SOAP-ENC:Array", null);
		// The declared size must match the number of items written; two references give
		// bus:baseClass[2].
		objects.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:baseClass[" + references.size() + "]");
		for (CMObjectReference reference : references) {
			// The object class becomes the item's type; for example, "report" gives bus:report.
			Element item = XMLRequestRenderer.addElementTo(objects, "item", "bus:" + reference.getObjectClass(), null);
			Element searchPath = XMLRequestRenderer.addElementTo(item, "searchPath", "bus:stringProp", null);
			XMLRequestRenderer.addElementTo(searchPath, "value", "xsd:string", reference.getSearchPath());
		}
	}

	@Override
	public void parse(Document doc) throws CMToolsException {
		// nothing is read back: faults are raised before parse
	}
}
