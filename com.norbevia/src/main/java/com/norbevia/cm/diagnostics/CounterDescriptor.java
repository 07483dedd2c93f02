/*
 * Describes a named counter and finds the Counter object behind it. A descriptor is built either
 * with a counter in hand or with a target string naming a public static field. The field is looked
 * up by reflection on the first resolving getCounter call and then kept.
 */
package com.norbevia.cm.diagnostics;

import java.lang.reflect.Field;

public class CounterDescriptor
{
	private final String name;
	private final String description;
	private final String target;
	private Counter counter;
	
	public CounterDescriptor(String name, String description, String target)
	{
		this.counter = null;
		this.name = name;
		this.description = description;
		this.target = target;
	}
	
	public CounterDescriptor(String name, String description, Counter counter)
	{
		this.name = name;
		this.description = description;
		this.target = null;
		this.counter = counter;
	}

	public String getDescription()
	{
		return description;
	}

	public String getName()
	{
		return name;
	}
	
	public Class<? extends Counter> getType()
	{
		return getCounter().getType();
	}
	
	public String getTypeName()
	{
		Class<? extends Counter> c = getType();
		String name = c.getSimpleName();
		// Seven is the length of "Counter", so a class named FooCounter gives Foo.
		if (name.endsWith("Counter")){
			return name.substring(0, name.length()-7);
		}
		else {
			return name;
		}
	}

	public Counter getCounter()
	{
		if (counter == null) 
			counter = locateTarget();
		return counter;
	}
	
	/**
	 * With resolve false, an unresolved target stays unloaded and null is returned.
	 */
	public Counter getCounter(boolean resolve)
	{
		if (counter == null && resolve)
			counter = locateTarget();
		return counter;
	}
	
	/**
	 * targets are specified as regular Java references: &lt;FQCN&gt;.&lt;field&gt;
	 * <p/>
	 * the declaring class is resolved with Class.forName, without an explicit ClassLoader.
	 * 
	 * @return counter instance 
	 */
	private Counter locateTarget()
	{
		// The class name is everything before the last dot and the field name everything after it.
		// Checked reflection failures are wrapped in RuntimeException; unchecked ones pass through
		// unchanged.
		int n = target.lastIndexOf('.');
		String declaringClass = target.substring(0, n);
		String fieldName = target.substring(n+1);
		try
		{
			Class<?> parent = Class.forName(declaringClass);
			Field field = parent.getField(fieldName);
			return (Counter)field.get(null);
		}
		catch (RuntimeException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
