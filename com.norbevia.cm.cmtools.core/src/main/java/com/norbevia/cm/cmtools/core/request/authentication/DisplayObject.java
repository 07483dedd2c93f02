package com.norbevia.cm.cmtools.core.request.authentication;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * One field of a logon prompt: its form field name, caption, display type (text, textnoecho,
 * verifytextnoecho, singleselect, multiselect, display, hidden), value and options.
 */
public class DisplayObject {

	private String name;
	private String caption;
	private String type;
	private String value;
	private List<PromptOption> promptOptions = new ArrayList<PromptOption>();

	/**
	 * Missing child elements leave the field null.
	 */
	DisplayObject(Element displayObject) {
		name = displayObject.elementText("name");
		caption = displayObject.elementText("caption");
		type = displayObject.elementText("displayType");
		value = displayObject.elementText("value");
		Element options = displayObject.element("promptOptions");
		// Without promptOptions the list stays empty; options keep the server's order.
		if (options != null) {
			for (Element option : options.elements("item")) {
				promptOptions.add(new PromptOption(option));
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public List<PromptOption> getPromptOptions() {
		return promptOptions;
	}
}
