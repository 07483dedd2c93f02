/*
 * Keeps the registry of named counters and aggregators and drives their updates. Counter
 * descriptors come from a CounterRegistry.xml resource or from registerCounter, and aggregators
 * are added and removed at run time. Both maps are keyed by lowercased name, so lookups ignore
 * case, and each access goes through the mutex lock. update pushes one shared timestamp to every
 * aggregator. reset clears the calling thread's context and its thread-local counters.
 */
package com.norbevia.cm.diagnostics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DiagnosticsManager
{
	/**
	 * This fallback resource path is read from a system property when the object is built. If the
	 * property is unset, there is no fallback.
	 */
	protected String registryDefault = System.getProperty("com.norbevia.cm.diagnostics.DiagnosticsManager.registryDefault", null);
	protected HashMap<String, CounterDescriptor> counters = new HashMap<String, CounterDescriptor>();
	protected HashMap<String, Aggregator> aggregators = new HashMap<String, Aggregator>();
	protected Object mutex = new Object();

	public DiagnosticsManager()
	{
	}

	public DiagnosticsManager(Class<?> resourceLocation) 
	{
		loadRegistry(resourceLocation);
	}
	
	public void loadRegistry(Class<?> resourceLocation)
	{
		// Class.getResourceAsStream resolves a name without a leading slash relative to the
		// class's package.
		InputStream is = resourceLocation.getResourceAsStream("CounterRegistry.xml");
		if (is == null && registryDefault != null)
		{
			log("Cannot load CounterRegistry.xml. Loading CounterRegistry_default.xml.");
			is = resourceLocation.getResourceAsStream(registryDefault);
		}
		loadCounters(is);
	}

	private void log(String message)
	{
		System.err.println(getClass().getName()+":WARN "+message);
	}
	
	protected void loadCounters(InputStream is)
	{
		if (is == null)
			return;
		
		SAXReader reader = new SAXReader();
		try
		{
			Element root = reader.read(is).getRootElement();
			// Each child of the root becomes a descriptor built from its name attribute and its
			// description and target child texts, and targets resolve only when first used. Any
			// failure, including a duplicate name, is printed and ends the loop; counters
			// registered before it stay registered.
			for (Element el : root.elements())
			{
				CounterDescriptor d = new CounterDescriptor(
						el.attributeValue("name"),
						el.elementText("description"), 
						el.elementText("target")
				);
				registerCounter(d);					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/// register a statically defined counter
	public void registerCounter(CounterDescriptor counter)
	{
		String counterName = counter.getName().toLowerCase();
		synchronized (mutex)
		{
			CounterDescriptor old = counters.get(counterName);
			if (old != null)
				throw new IllegalStateException("Counter \""+counter.getName()+"\" is already registered");
			counters.put(counterName, counter);
		}
	}
	
	public Counter getCounter(String name)
	{
		// An unknown name makes getCounterDescriptor return null, so this line throws
		// NullPointerException.
		return getCounterDescriptor(name).getCounter(); 
	}
	
	public CounterDescriptor getCounterDescriptor(String name)
	{
		synchronized (mutex)
		{
			return counters.get(name.toLowerCase());
		}
	}
	
	public void registerAggregator(Aggregator aggregator)
	{
		String aggregatorName = aggregator.getName().toLowerCase();
		synchronized (mutex)
		{
			Object old = aggregators.get(aggregatorName);
			if (old != null)
				throw new IllegalStateException("Aggregator \""+aggregator.getName()+"\" is already registered");
			aggregators.put(aggregatorName, aggregator);
		}
		// start runs outside the lock, after the aggregator is already in the map that update
		// walks.
		aggregator.start();
	}
	
	public Aggregator getAggregator(String name)
	{
		synchronized (mutex)
		{
			return aggregators.get(name.toLowerCase());
		}
	}
	
	public void deleteAggregator(String name)
	{ 	
		Aggregator agg = null;
		synchronized (mutex)
		{
			agg = aggregators.remove(name.toLowerCase());
		}
		if (agg != null)
			agg.shutdown();
	}

	public List<CounterDescriptor> listCounters()
	{
		ArrayList<CounterDescriptor> list;
		synchronized (mutex)
		{
			list = new ArrayList<CounterDescriptor>(counters.values());
		}			
		return list;
	}
	
	public List<Aggregator> listAggregators()
	{
		ArrayList<Aggregator> list;
		synchronized (mutex)
		{
			list = new ArrayList<Aggregator>(aggregators.values());
		}			
		return list;
	}
	
	public void update()
	{
		String command = DiagnosticsContext.get().get(DiagnosticsContext.Param.COMMAND);
		// Requests whose command is diagnostics update no aggregator.
		if (isAuxiliaryMethod(command))
			return;
		
		long now = System.currentTimeMillis();
		synchronized (mutex)
		{
			for (Iterator<Aggregator> it = aggregators.values().iterator(); it.hasNext();)
			{
				Aggregator aggregator = it.next();
				aggregator.update(now);
			}
		}
	}
	
	public void reset()
	{
		/// reset the current thread's diagnostics context
		DiagnosticsContext.get().reset();
		
		synchronized (mutex)
		{
			for (CounterDescriptor desc : counters.values())
			{
				// Passing false leaves unresolved targets unloaded. Only counters that are already
				// resolved and of the thread-local kind are reset.
				Counter counter = desc.getCounter(false);
				if (counter instanceof AbstractCounter.ThreadLocalCounter)
					counter.reset();
			}
		}
	}

	private boolean isAuxiliaryMethod(String command)
	{
		return "diagnostics".equals(command);
	}

}
