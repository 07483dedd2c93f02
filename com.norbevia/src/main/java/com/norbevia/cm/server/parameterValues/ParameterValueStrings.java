/*
 * Gathers the JSON keys and XML element names shared by the parameter value readers and writers,
 * so both sides of the conversion use the same strings.
 */
package com.norbevia.cm.server.parameterValues;

public final class ParameterValueStrings 
{
	public static final String PARAMETERS = "parameters";
	public static final String PARAMETER_VALUES = "parameter_values";
	public static final String ITEM = "item";
	public static final String INCLUSIVE = "inclusive";
	public static final String USE = "use";
	public static final String DISPLAY = "display";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String VALUES = "values";
	public static final String VALUE = "value";
	public static final String START = "start";
	public static final String END = "end";
	public static final String SUBNODES = "subNodes";
}
