package com.norbevia.crconfig.data;

import java.util.Comparator;

/**
 * Orders the items of an array parameter by their order; items of the same order by name, then
 * by value, so that only true duplicates count as equal.
 */
class MyOrderComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		Parameter p1 = (Parameter) o1;
		Parameter p2 = (Parameter) o2;
		// A missing order counts as -1, so unordered items sort before every ordered one.
		int order1 = (p1.getOrder() != null) ? p1.getOrder().intValue() : -1;
		int order2 = (p2.getOrder() != null) ? p2.getOrder().intValue() : -1;
		if (order1 != order2)
			return (order1 < order2) ? -1 : 1;
		// String.valueOf turns a null name or value into "null", so nulls compare without
		// throwing.
		int ret = String.valueOf(p1.getName()).compareTo(String.valueOf(p2.getName()));
		if (ret != 0)
			return ret;
		return String.valueOf(p1.getValue()).compareTo(String.valueOf(p2.getValue()));
	}
}
