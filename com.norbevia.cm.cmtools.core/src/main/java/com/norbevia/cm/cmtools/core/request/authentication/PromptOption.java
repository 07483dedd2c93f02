package com.norbevia.cm.cmtools.core.request.authentication;

import org.dom4j.Element;

/**
 * One choice of a select prompt: the id is sent, the value is shown.
 */
public class PromptOption {

	private String id;
	private String value;
	private boolean isDefault;

	PromptOption(Element option) {
		id = option.elementText("id");
		value = option.elementText("value");
		// Only "true", in any case, gives true; a missing isDefault gives false.
		isDefault = Boolean.parseBoolean(option.elementText("isDefault"));
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
