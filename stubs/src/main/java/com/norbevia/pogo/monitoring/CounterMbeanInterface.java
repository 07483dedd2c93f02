/*
 * Stand-in for the dispatcher's (Pogo) contract of metric MBeans it registers.
 */
package com.norbevia.pogo.monitoring;

public interface CounterMbeanInterface
{
	String getName();

	void reset();
}
