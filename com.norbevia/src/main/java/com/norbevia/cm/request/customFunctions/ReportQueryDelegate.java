/*
 * Wraps a StAX reader and watches the events that pass through next() to capture two search paths.
 * These are the text of the value element under searchPath inside a metadataModelPackage element,
 * and the same inside a metadataModel element. Events go back to the caller unchanged, except that
 * the start of the synthetic root element is reported as a comment. Only one of the two elements
 * is tracked at a time. Once both have been captured and none is active, next() stops inspecting
 * events.
 */
package com.norbevia.cm.request.customFunctions;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

public class ReportQueryDelegate extends StreamReaderDelegate
{
	private static final String VALUE = "value";
	private static final String ROOT = "root";
	private static final String SEARCH_PATH = "searchPath";
	private static final String METADATA_MODEL_PACKAGE = "metadataModelPackage";
	private static final String METADATA_MODEL = "metadataModel";
	
	private StringBuilder metadataModelPackageSearchPath;
	private StringBuilder metadataModelSearchPath;
	private boolean foundSearchPathElement;
	private boolean foundSearchPathValue;
	private String activeElement;
	private boolean foundMetadataModel;
	private boolean foundMetadataModelPackage;


	public ReportQueryDelegate(XMLStreamReader staxXmlReader) {
		super(staxXmlReader);
		metadataModelPackageSearchPath = null;
		metadataModelSearchPath = null;
		foundSearchPathElement = false;
		foundSearchPathValue = false;
		activeElement = null;
		foundMetadataModel = false;
		foundMetadataModelPackage = false;
	}
	
	
	public int next() throws XMLStreamException
	{
		int event = super.next();
		if (stillSearching())
		{
			// Cases 1, 2 and 4 are the StAX START_ELEMENT, END_ELEMENT and CHARACTERS event codes.
			switch (event)
			{
				case 1:
					final String localName = getLocalName();
					if (localName.equals(ROOT))
					{
						// report the synthetic wrapper element as a comment
						event = XMLStreamConstants.COMMENT;
					}
					else
					{
						startElement(localName);
					}
					break;
				case 2:
					// Once a value start tag has been seen, the next end tag completes the capture
					// and marks that element type as found.
					if (foundSearchPathValue && active())
					{
						setFound(true);
					}
					else if (!foundSearchPathValue && isActive(getLocalName()))
					{
						setFound(false);
					}
					break;
				case 4:
					if (active() && foundSearchPathValue)
					{
						// Text split over several CHARACTERS events is joined, because each event
						// appends to the same builder.
						getStringBuilder().append(getText());
					}
					break;
			}
		}
		return event;
	}

	private boolean isActive(String localName) {
		return activeElement == localName;
	}

	private StringBuilder getStringBuilder() {
		if (isActive(METADATA_MODEL_PACKAGE))
		{
			// Builders are created only on demand, so the getters return null when no value text
			// was captured.
			if (metadataModelPackageSearchPath == null)
				metadataModelPackageSearchPath = new StringBuilder();
			return metadataModelPackageSearchPath;
		}
		else if (isActive(METADATA_MODEL))
		{
			if (metadataModelSearchPath == null)
				metadataModelSearchPath = new StringBuilder();
			return metadataModelSearchPath;
		}
		return null;
	}
	
	private void setFound(boolean found)
	{
		if (found)
			setFoundFlags();
		reset();
	}

	private void reset() {
		activeElement = null;
		foundSearchPathElement = false;
		foundSearchPathValue = false;
		
	}

	private void setFoundFlags() {
		if (isActive(METADATA_MODEL))
			foundMetadataModel = true;
		else if (isActive(METADATA_MODEL_PACKAGE))
			foundMetadataModelPackage = true;
	}

	private void startElement(final String localName) {
		if (!active() && requiredElement(localName))
		{
			setActive(localName);
		}
		else if (active())
		{
			// After the searchPath start, any later value start inside the active element counts,
			// and nesting depth is not checked.
			if (!foundSearchPathElement && localName.equals(SEARCH_PATH))
			{
				foundSearchPathElement = true;
			}
			else if (foundSearchPathElement && localName.equals(VALUE))
			{
				foundSearchPathValue = true;
			}
			
		}
	}


	private void setActive(final String localName) {
		activeElement = localName;
	}


	private boolean requiredElement(final String localName) {
		return (localName.equals(METADATA_MODEL_PACKAGE) || localName.equals(METADATA_MODEL));
	}


	private boolean active() {
		return activeElement != null;
	}


	private boolean stillSearching() {
		return (!foundBothValues() || active());
	}


	private boolean foundBothValues() {
		return foundMetadataModel && foundMetadataModelPackage;
	}


	public String getSearchPath() {
		if (metadataModelPackageSearchPath == null)
			return null;
		return metadataModelPackageSearchPath.toString();
	}


	public String getModelSearchPath() {
		if (metadataModelSearchPath == null)
			return null;
		return metadataModelSearchPath.toString();
	}
	
}
