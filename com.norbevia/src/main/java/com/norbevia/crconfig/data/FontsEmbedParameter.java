package com.norbevia.crconfig.data;

/**
 * The fonts to embed in PDF output (cfg:fontsEmbed), edited together with the fonts never to
 * embed.
 */
public class FontsEmbedParameter extends StringParameter
{
	/**
	 * Behaves as a StringParameter; only the class itself sets it apart.
	 */
	public FontsEmbedParameter(String namespace, String dataType)
	{
		super(namespace, dataType);
	}
}
