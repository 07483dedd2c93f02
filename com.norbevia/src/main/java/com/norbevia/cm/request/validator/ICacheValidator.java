/*
 * Hands out an updater for change notifications and a per-request calculator for path validators.
 */
package com.norbevia.cm.request.validator;

import java.util.List;

public interface ICacheValidator {
	ICacheValidatorUpdater getUpdater();
	ICacheValidatorCalculator getCalculator(List<String> paths, String requestValidator, String responseAction, ValidatorLookupCache cache);
}
