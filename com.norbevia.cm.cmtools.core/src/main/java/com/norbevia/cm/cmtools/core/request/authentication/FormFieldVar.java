package com.norbevia.cm.cmtools.core.request.authentication;

/**
 * One name/value pair a logon sends in the biBus header (hdrSession/formFieldVars).
 */
public class FormFieldVar {

	private String name;
	private String value;

	/**
	 * Sent as is; the copy for the log replaces password values.
	 */
	public FormFieldVar(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
