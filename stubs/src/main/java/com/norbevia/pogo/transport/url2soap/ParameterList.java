/*
 * Stand-in for the dispatcher's (Pogo) URL-to-SOAP parameter list, in request order.
 */
package com.norbevia.pogo.transport.url2soap;

import java.util.ArrayList;

public class ParameterList extends ArrayList<InputStruct>
{
	private static final long serialVersionUID = 1L;
}
