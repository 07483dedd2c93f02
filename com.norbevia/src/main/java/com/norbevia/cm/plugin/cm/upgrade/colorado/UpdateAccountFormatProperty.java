/*
 * Applies the inherited format upgrade to the property named format.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

public class UpdateAccountFormatProperty extends UpgradeFormatProperty 
{
	@Override
	protected String getPropertyName()
	{
		return  "format";
	}
}
