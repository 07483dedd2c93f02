package com.norbevia.cm.diagnostics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Counter 
{
	/**
	 * The data argument and how state is combined depend on each implementation.
	 */
	public void increment(long value, Object data);
	public void increment(long value);
	
	public void reset();
	public Counter getState();
	
	/**
	 * Adds counter data to this instance
	 * @param other counter type to match
	 */
	public void update(Counter other);

	/// a convenience feature
	public Counter newInstance();
	
	public Class<? extends Counter> getType();
	
	/**
	 * Counter description annotation
	 * 
	 * The annotation is designed to provide counter descriptions in the source code.
	 * 
	 */
	@Retention(RetentionPolicy.SOURCE)
	@Target(ElementType.FIELD) 
	public @interface Description 
	{
		/**
		 * SOURCE retention means this annotation is not visible through reflection at runtime.
		 */
		String name() default "";
		String value();
	}

}
