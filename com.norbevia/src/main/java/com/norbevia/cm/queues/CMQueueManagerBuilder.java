/*
 * Reads the queueManager.xml plugin configuration and turns it into the two maps CMQueueManager
 * holds: queue name to an initialized queue instance, and workflow name to its queue names ordered
 * by step number. Each build method asks the plugin loader for the document. Every error raised
 * while parsing is wrapped by the loader's configuration parsing exception, which names that file;
 * this includes duplicate names, undefined queues and exceptions from a queue's init. Queue
 * classes are resolved through a class cache shared by all builders. buildNewQueues builds and
 * initializes every configured queue, then keeps only the names not already present.
 */
package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.IPluginLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;

public class CMQueueManagerBuilder implements ICMQueueManagerBuilder {

    private IPluginLoader pluginLoader;

    public CMQueueManagerBuilder(IPluginLoader pluginLoader) {
        this.pluginLoader = pluginLoader;
    }

    /**
     * Static, so it is shared by every builder; createQueueFromElement synchronizes on this map
     * around each lookup.
     */
    private static final HashMap<String, Class<?>> pluginClasses = new HashMap<String, Class<?>>();
    
    @Override
	public Map<String, ICMQueue> buildQueues() throws CMException {
		Map<String, ICMQueue> queues = new HashMap<String, ICMQueue>();
	
		Document queueManagerConfigurationDocument = pluginLoader.getPluginConfigurationDocument("/WEB-INF/cm/queues/config/queueManager.xml");
		
		try {
			Element rootNode = queueManagerConfigurationDocument.getRootElement();
			Element queueDefinitions = rootNode.element("queueDefinitions");
			List<Element> queueElements = queueDefinitions.elements("queue");
			
			Iterator<Element> queueElementsIterator = queueElements.iterator();
			
			while (queueElementsIterator.hasNext()) {
				Element queueElement = queueElementsIterator.next();
				// The name attribute is required; the loader reports a missing one for this file.
				String queueName = pluginLoader.getRequiredAttribute(queueElement, "name", "/WEB-INF/cm/queues/config/queueManager.xml");
				
				// Queue names must be unique; a second queue with the same name aborts the whole
				// build.
				if (queues.containsKey(queueName))
					throw new CMException("cmQueueNameNotUnique", new CMException.Parm("Name", queueName));
	
                ICMQueue queue = createQueueFromElement(queueElement);
				
				// dom4j returns null when the element is absent, and that null is passed to init
				// as it is.
				Element definitionParameters = queueElement.element("definitionParameters");
				// init runs before the queue is stored, so a failing init stops the build with no
				// map returned.
				queue.init(queueName, definitionParameters);
				
				queues.put(queueName, queue);
			}
	
			return queues;
		}
		catch (Throwable ex) {
			throw pluginLoader.createConfigurationParsingException("/WEB-INF/cm/queues/config/queueManager.xml", ex);
		}
    }

    @Override
	public Map<String, LinkedHashSet<String>> buildWorkFlows() throws CMException {
		Map<String, LinkedHashSet<String>> workFlowDefinitionsMap = new HashMap<String, LinkedHashSet<String>>();
	
		Document queueManagerConfigurationDocument = pluginLoader.getPluginConfigurationDocument("/WEB-INF/cm/queues/config/queueManager.xml");
		
		try {
			Element rootNode = queueManagerConfigurationDocument.getRootElement();
			// Queue names are collected first so that every workflow step can be checked against
			// them; duplicate queue names fail here too.
			Set<String> definedQueueNames = createSetOfQueueNames(rootNode);
			
			Element workFlowDefinitions = rootNode.element("workflowDefinitions");
			
			// Every child of workflowDefinitions is read as a workflow, whatever its element name.
			List<Element> workFlowDefinitionElements = workFlowDefinitions.elements();
			Iterator<Element> workFlowDefinitionsIterator = workFlowDefinitionElements.iterator();
			
			while (workFlowDefinitionsIterator.hasNext()) {
				Element workFlowDefinitionElement = workFlowDefinitionsIterator.next();
				String workFlowDefinitionName = pluginLoader.getRequiredAttribute(workFlowDefinitionElement, "name", "/WEB-INF/cm/queues/config/queueManager.xml");
				
				if (workFlowDefinitionsMap.containsKey(workFlowDefinitionName))
					throw new CMException("cmErrorQueuesWorkFlowNameNotUnique", new CMException.Parm("Name", workFlowDefinitionName));
				
				workFlowDefinitionsMap.put(workFlowDefinitionName, createWorkFlowFromElement(workFlowDefinitionElement, definedQueueNames));
			}
	
			return workFlowDefinitionsMap;
		}
		catch (Throwable ex) {
			throw pluginLoader.createConfigurationParsingException("/WEB-INF/cm/queues/config/queueManager.xml", ex);
		}
    }

    @Override
	public Map<String, ICMQueue> buildNewQueues(Set<String> presentQueueNames) throws CMException {
		Map<String, ICMQueue> newQueues = new HashMap<String, ICMQueue>();
		
		// For present {a, b} and a configuration defining a, b and c, all three are built and
		// initialized, and only c is returned.
		Map<String, ICMQueue> allQueues = buildQueues();
		Iterator<String> allQueueNamesIterator = allQueues.keySet().iterator();
		
		while (allQueueNamesIterator.hasNext()) {
			String queueName = allQueueNamesIterator.next();
			if (!presentQueueNames.contains(queueName))
				newQueues.put(queueName, allQueues.get(queueName));
		}
		
		return newQueues;
    }

    private LinkedHashSet<String> createWorkFlowFromElement(Element workFlowDefinitionElement, Set<String> definedQueueNames) throws CMException {
		// The TreeMap orders the steps by stepNumber, whatever their order in the XML.
		TreeMap<Integer, String> sortedSteps = new TreeMap<Integer, String>();
		
		Element steps = workFlowDefinitionElement.element("steps");
		List<Element> flowElements = steps.elements();
		
		for (Element flowElement : flowElements) {
			// A missing or non-numeric stepNumber throws NumberFormatException, which
			// buildWorkFlows wraps like any other parsing error.
			int order = Integer.parseInt(flowElement.attributeValue("stepNumber"));
			String queue = flowElement.attributeValue("queue");
			
			// A step without a queue attribute yields null, which is never a defined name, so it
			// fails here too.
			if (!definedQueueNames.contains(queue))
				throw new CMException("cmErrorQueueNotDefined", new CMException.Parm("Name", order + ": " + queue));
			
			// A queue may appear only once per workflow and each step number only once; steps 1:a
			// and 2:a fail, and so do 1:a and 1:b.
			if (sortedSteps.containsValue(queue) || sortedSteps.containsKey(order))
				throw new CMException("cmErrorDuplicateFlowElement", new CMException.Parm("Name", order + ": " + queue));
			
			sortedSteps.put(order, queue);
		}
		
		LinkedHashSet<String> workFlow = new LinkedHashSet<String>();
		
		// Steps 3:x, 1:y and 2:z come out as y, z, x.
		for (String step : sortedSteps.values()) {
			workFlow.add(step);
		}
		
		return workFlow;
    }

    private Set<String> createSetOfQueueNames(Element rootNode) throws CMException {
            Set<String> queueNames = new HashSet<String>();
            
            Element queueDefinitions = rootNode.element("queueDefinitions");
            List<Element> queueElements = queueDefinitions.elements("queue");
            
            Iterator<Element> queueElementsIterator = queueElements.iterator();
            
            while (queueElementsIterator.hasNext()) {
                    String queueName = pluginLoader.getRequiredAttribute(queueElementsIterator.next(), "name", "/WEB-INF/cm/queues/config/queueManager.xml");
                    if (queueNames.contains(queueName))
                            throw new CMException("cmQueueNameNotUnique", new CMException.Parm("Name", queueName));
                    
                    queueNames.add(queueName);
            }
            
            return queueNames;
    }

    private ICMQueue createQueueFromElement(Element queueElement) throws CMException, IllegalAccessException, InstantiationException, Exception {
            String queueClassName = pluginLoader.getRequiredAttribute(queueElement, "class", "/WEB-INF/cm/queues/config/queueManager.xml");
            // true only when the attribute reads "true" in any letter case; a missing or other
            // value gives false.
            boolean blockingInDB = new Boolean(queueElement.attributeValue("blockingInDBQueue"));
            Class<?> queueClass;
            synchronized (pluginClasses) {
                queueClass = pluginLoader.getPluginWithCaching(pluginClasses, queueClassName);
            }
            // The plugin class needs a public no-argument constructor, which DbQueue and
            // DbIndexQueue provide.
            ICMQueue queue = (ICMQueue) queueClass.newInstance();
            
            if (blockingInDB) {
                // blockingTimeout is required only for blocking queues and must parse as an int;
                // the plain queue is wrapped rather than returned.
                int blockingTimeout = Integer.parseInt(pluginLoader.getRequiredAttribute(queueElement, "blockingTimeout", "/WEB-INF/cm/queues/config/queueManager.xml"));
                return new CMBlockingQueue(queue, blockingTimeout);
            }
            return queue;
    }
}
