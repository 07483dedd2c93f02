package com.norbevia.cm.request.customFunctions;

import java.io.OutputStream;

/**
 * A FunctionStep that does not actually do anything.
 *
 */
public class NoActionFunctionStep extends CustomFunctionStep
{
	/**
	 * Constructor
	 * @param name The name of the function
	 * @param id The function ID
	 * @param plugin
	 */
	public NoActionFunctionStep(String name, String id, CustomFunctionPlugin plugin)
	{
		// Adds no state of its own; name, id and plugin are kept by the superclass.
		super(name, id, plugin);
	}


	/**
	 * Does nothing.
	 *
	 * @param os
	 */
	public void runFunctionStep(OutputStream os)
	{
	}
}
