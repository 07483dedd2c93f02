package com.norbevia.cm.util.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the static field holding a status value of the service, so that ServiceStateHelper can
 * read it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CMStatusParameter {
	CMStatusParameterName name();
}
