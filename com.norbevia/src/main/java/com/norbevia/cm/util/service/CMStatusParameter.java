package com.norbevia.cm.util.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the static field holding a status value of the service.
 */
@Target(ElementType.FIELD)
public @interface CMStatusParameter {
	/**
	 * Names which status value the marked field holds, one name per field.
	 */
	CMStatusParameterName name();
}
