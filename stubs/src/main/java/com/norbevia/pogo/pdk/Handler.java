/*
 * Stand-in for the dispatcher's (Pogo) handler contract: the life cycle and request hooks a
 * dispatcher handler offers.
 */
package com.norbevia.pogo.pdk;

import org.dom4j.Element;

public interface Handler
{
	String getName();

	void setName(String name);

	void contextualize(Element config) throws PogoException;

	void compose(PogoEngine engine) throws PogoException;

	void configure(Configuration config);

	void reconfigure(Configuration config);

	void initialize();

	void start();

	void allServicesStarted();

	void invoke(MessageContext context) throws PogoException;

	void suspend();

	void suspend(boolean immediately);

	void resume();

	void stop();

	void dispose();
}
