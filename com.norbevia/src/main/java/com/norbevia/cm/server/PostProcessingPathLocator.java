/*
 * Follows a fixed path of element names down from the root of a parsed SOAP document, and if every
 * step resolves, replays the found element's subtree to the extractor plugin as start, text and
 * end events between activate and deactivate.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.util.stax.PathParser;

public class PostProcessingPathLocator {

	private String[] pathToPlugin;
	private XMLElement doc;
	private CAMVariableExtractorPlugin plugin;

	public PostProcessingPathLocator(PathParser pathParser, XMLElement soapDoc, CAMVariableExtractorPlugin plugin) {
		this.pathToPlugin = pathParser.getSteps();
		doc = soapDoc;
		this.plugin = plugin;
	}

	public void parse() {
		XMLElement element = doc;
		int i = 0;
		// The root may itself match the first step, which is then skipped; the path needs at least
		// one step.
		if (element.name_.equals(pathToPlugin[0])) {
			i = 1;
		}
		for (; i < pathToPlugin.length; i++) {
			String elementName = pathToPlugin[i];
			if (element != null) {
				element = element.getOptionalChildWithName(elementName);
			} else {
				break;
			}
		}
		if (element != null) {
			// Element gefunden
			activatePlugin(element);
		}

		
	}

	private void activatePlugin(XMLElement element) {
		plugin.activate();
		
		passControlToPlugin(element);
		
		plugin.deactivate();
	}

	private void passControlToPlugin(XMLElement element) {
		for (XMLElement childElement : element.children_) {
			firePluginEvents(childElement);
		}
	}
	
	
	
	private void firePluginEvents(XMLElement childElement) {
		plugin.startElement(childElement.name_);
		// Only leaves report text; an element with children gets nested events instead.
		if (childElement.hasChildren()) {
			passControlToPlugin(childElement);
		} else {
			plugin.text(childElement.value_);
		}
		plugin.endElement(childElement.name_);
	}

}
