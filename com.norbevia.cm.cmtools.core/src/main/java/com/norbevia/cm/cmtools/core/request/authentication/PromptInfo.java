package com.norbevia.cm.cmtools.core.request.authentication;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * What CAM asks the user for to go on with a logon (the promptInfo of its camAuthUserRecoverable
 * exception): a caption and the fields to show.
 */
public class PromptInfo {

	private String caption;
	private List<DisplayObject> displayObjects = new ArrayList<DisplayObject>();

	/**
	 * @param promptInfo the promptInfo element, or null when CAM gave none
	 * @param message why CAM asks, shown under the prompt's caption (alone when it has none)
	 */
	PromptInfo(Element promptInfo, String message) {
		// With no promptInfo the caption is the message alone.
		caption = message;
		if (promptInfo == null) {
			return;
		}
		if (promptInfo.elementText("caption") != null) {
			// For example, caption "Log on" and message "Wrong password" give "Log on\nWrong
			// password".
			caption = promptInfo.elementText("caption") + "\n" + message;
		}
		Element objects = promptInfo.element("displayObjects");
		// Without displayObjects the field list stays empty.
		if (objects != null) {
			for (Element object : objects.elements("item")) {
				displayObjects.add(new DisplayObject(object));
			}
		}
	}

	public String getCaption() {
		return caption;
	}

	public List<DisplayObject> getDisplayObjects() {
		return displayObjects;
	}
}
