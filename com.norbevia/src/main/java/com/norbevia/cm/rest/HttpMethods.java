package com.norbevia.cm.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to tag a class with the HTTP methods that are supported.
 * The default supported method list is just GET.
 * This annotation may appear on a handler class or it's superclass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HttpMethods
{
    public String[] value() default {};
}
