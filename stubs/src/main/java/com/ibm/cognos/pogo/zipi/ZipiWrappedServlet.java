/*
 * Stand-in for the dispatcher's servlet base class for services it hosts (request timing
 * wrapper); the stand-in is a plain HttpServlet.
 */
package com.ibm.cognos.pogo.zipi;

import javax.servlet.http.HttpServlet;

public class ZipiWrappedServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
}
