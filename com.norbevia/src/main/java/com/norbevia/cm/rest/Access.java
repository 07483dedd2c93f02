package com.norbevia.cm.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used specify the access level for handler class.
 * The default is to require authenticated access.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Access
{
    public final static String PUBLIC = "PUBLIC"; //No authentication required
    public final static String AUTHENTICATED = "AUTHENTICATED";
    public final static String TRUSTED = "TRUSTED";

    /**
     * Leaving the value out yields AUTHENTICATED. Values are plain strings, so any text compiles,
     * not just these three constants.
     */
    public String value() default AUTHENTICATED;
}
