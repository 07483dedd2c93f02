/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.reflect): reads and writes a
 * field that may be private, of an object or (without an object) of the class.
 */
package com.norbevia.cmutils.reflect;

import java.lang.reflect.Field;

public class FieldAccessor<T>
{
	private final Field field;
	private final Object target;

	/**
	 * A static field of the class.
	 */
	public FieldAccessor(Class<?> type, String fieldName)
	{
		this(type, null, fieldName);
	}

	/**
	 * A field of the given object, declared by the class.
	 */
	public FieldAccessor(Class<?> type, Object target, String fieldName)
	{
		try
		{
			field = type.getDeclaredField(fieldName);
		}
		catch (NoSuchFieldException e)
		{
			throw new IllegalArgumentException(type.getName() + " has no field " + fieldName, e);
		}
		field.setAccessible(true);
		this.target = target;
	}

	@SuppressWarnings("unchecked")
	public T get()
	{
		try
		{
			return (T) field.get(target);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void set(T value)
	{
		try
		{
			field.set(target, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
