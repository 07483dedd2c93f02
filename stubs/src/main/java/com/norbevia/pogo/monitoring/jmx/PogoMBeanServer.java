/*
 * Stand-in for the dispatcher's (Pogo) MBean server: registers service metric MBeans with the
 * JVM's platform MBean server.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.CounterMbeanInterface;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class PogoMBeanServer
{
	private static final PogoMBeanServer instance = new PogoMBeanServer();

	public static PogoMBeanServer getInstance()
	{
		return instance;
	}

	/**
	 * JMX is always on here: the platform MBean server is there in every JVM.
	 */
	public static boolean isNoJMX()
	{
		return false;
	}

	public MBeanServer getProxyMBeanServer()
	{
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * Registers the bean as com.norbevia.pogo:service=&lt;service&gt;,name=&lt;bean name&gt;,
	 * replacing a bean registered earlier under that name.
	 */
	public void registerMBean(CounterMbeanInterface mbean, String service)
	{
		MBeanServer server = getProxyMBeanServer();
		try
		{
			ObjectName name = new ObjectName("com.norbevia.pogo:service=" + ObjectName.quote(service) + ",name="
					+ ObjectName.quote(mbean.getName()));
			if (server.isRegistered(name))
				server.unregisterMBean(name);
			server.registerMBean(mbean, name);
		}
		catch (JMException e)
		{
			throw new IllegalStateException("Cannot register MBean " + mbean.getName(), e);
		}
	}
}
