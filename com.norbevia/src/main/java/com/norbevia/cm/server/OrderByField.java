/*
 * Holds one sort key: a content-manager property and a descending flag.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.properties.CMProperty;

public class OrderByField
{
	public boolean bDescend;
	public CMProperty property;

	public OrderByField(boolean bDesc, CMProperty prop)
	{
		bDescend = bDesc;
		property = prop;
	}

}
