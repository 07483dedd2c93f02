/*
 * Property names used as keys on response items, plus a search-path suffix constant.
 */
package com.norbevia.cm.cmsize.model;

public class QuerySizeConstants {
	public static final String PROP_STOREID = "storeID";
	public static final String PROP_SEARCHPATH = "searchPath";
	public static final String PROP_OBJECTCLASS = "objectClass";
	public static final String PROP_DEFAULTNAME = "defaultName";
	public static final String PROP_SIZEINFOARRAY = "sizeInfoArray";

	public static final String SEARCHPATH_CHILDREN_SUFFIX = "/*";
}
