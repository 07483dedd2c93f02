/*
 * Records one element on a parent-linked chain, keeping its name, indentation string, location and
 * an output-suppression flag.
 */
package com.norbevia.cm.server;

class XMLTransformerElement
{
	public XMLTransformerElement parent_;
	public String tabs_;
	public int iLocation_;
	public String name_;
	/**
	 * Not set by the constructor, so it starts false.
	 */
	public boolean donotOutputThisElement_;
	
	XMLTransformerElement(
			XMLTransformerElement	parent,
			String tabs, 
			int iLocation,
			String name)
	{
		parent_ = parent;
		tabs_ = tabs;
		iLocation_ = iLocation;
		name_ = name;
	}
	
}
