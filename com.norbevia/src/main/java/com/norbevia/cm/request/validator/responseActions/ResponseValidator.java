/*
 * getNewValidator returns the key of the validator to hand back; validated reports whether the
 * response matched.
 */
package com.norbevia.cm.request.validator.responseActions;

import com.norbevia.cm.request.validator.IValidator;
import com.norbevia.cm.request.validator.ValidatorLookupCache;

import java.io.InputStream;

public interface ResponseValidator {
	public abstract String getNewValidator(
			String passportID, ValidatorLookupCache cache,
			IValidator validator, InputStream response
			);
	public abstract boolean validated();
}
