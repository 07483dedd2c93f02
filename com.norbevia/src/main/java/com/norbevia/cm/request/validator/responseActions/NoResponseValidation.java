/*
 * Response action that caches a new NotSupportedValidator with no response data and always reports
 * the response as not validated.
 */
package com.norbevia.cm.request.validator.responseActions;

import com.norbevia.cm.request.validator.IValidator;
import com.norbevia.cm.request.validator.NotSupportedValidator;
import com.norbevia.cm.request.validator.ValidatorLookupCache;

import java.io.InputStream;

public class NoResponseValidation implements ResponseValidator {
	@Override
	public String getNewValidator(
			String passportID,
			ValidatorLookupCache cache,
			IValidator validator,
			InputStream response
	) {
		NotSupportedValidator val = new NotSupportedValidator();
		return cache.cacheNewValidator(val);
	}

	@Override
	public boolean validated() {
		return false;
	}
}
