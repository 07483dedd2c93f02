package com.norbevia.cm.request.validator;

/**
 * Holds the key a validator is filed under in the validator lookup cache.
 */
public abstract class AbstractValidator implements IValidator {

	/**
	 * Null until setKey is called; nothing here assigns a default.
	 */
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
