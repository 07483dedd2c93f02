package com.norbevia.crconfig.data;

/**
 * The physical fonts that stand in for font names (cfg:fontsMap), edited with the fonts map
 * editor.
 */
public class FontsMapParameter extends StringParameter
{
	/**
	 * Behaves as a StringParameter; only the class itself sets it apart.
	 */
	public FontsMapParameter(String namespace, String dataType)
	{
		super(namespace, dataType);
	}
}
