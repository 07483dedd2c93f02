/*
 * Builds background task objects from XML configuration resources under /WEB-INF/cm/tasks/config/,
 * either for every such file (buildTasks) or for one named task (buildTask). Both paths go through
 * createBackgroundTaskFromConfigurationFile and createTaskFromResource. These load the document
 * through the plugin loader and work out worker-thread counts from the root's defaultThreads
 * attribute and its optional executionPeriods element. They then build a BackgroundTask
 * reflectively from an ordered list of constructor parameter types and values. Plugin classes are
 * resolved through a static class cache shared by every builder and locked on each use, and any
 * execution periods are registered with the supplied timer after the task is initialized.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTask.periods.BackgroundPeriodsBuilder;
import com.norbevia.cm.backgroundTask.periods.ExecutionPeriod;
import com.norbevia.cm.backgroundTask.periods.IBackgroundPeriodTimer;
import com.norbevia.cm.backgroundTask.periods.IBackgroundPeriodsBuilder;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskAction;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskHandler;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskMetricsHandler;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskReporterHandler;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.IPluginLoader;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * See {@link IBackgroundTasksBuilder}
 */
public class BackgroundTasksBuilder implements IBackgroundTasksBuilder
{
	/**
	 * Cache of loaded plugin classes, keyed by class name and shared by all instances; every use
	 * in this class is inside synchronized(pluginClasses), since a HashMap may not be changed by
	 * several threads at once.
	 */
	private static final HashMap<String,Class<?>> pluginClasses = new HashMap<String,Class<?>>();
	private IPluginLoader pluginLoader;
	private IBackgroundPeriodsBuilder backgroundPeriodsBuilder;
	
	/**
	 * Constructor
	 * @param pluginLoader The {@link IPluginLoader} to use to load background tasks' plugins
	 * @param blackoutPeriodsBuilder The {@link IBackgroundPeriodsBuilder} to use to build background periods from configuration files
	 */
	public BackgroundTasksBuilder(IPluginLoader pluginLoader, IBackgroundPeriodsBuilder blackoutPeriodsBuilder)
	{
		this.pluginLoader = pluginLoader;
		this.backgroundPeriodsBuilder = blackoutPeriodsBuilder;
	}

	/**
	 * Constructor
	 * @param pluginLoader The {@link IPluginLoader} to use to load background tasks' plugins
	 */
	public BackgroundTasksBuilder(IPluginLoader pluginLoader)
	{
		// The default periods builder is given the same plugin loader, so task and period plugins
		// are loaded the same way.
		this(pluginLoader, new BackgroundPeriodsBuilder(pluginLoader));
	}

	@Override
	public Map<String, IBackgroundTask> buildTasks(CMResourceLoader resourceLoader, IBackgroundPeriodTimer backgroundPeriodTimer) throws CMException
	{
		// Result map keyed by task name; it is returned only if no uniqueness or name-match error
		// occurs, so callers never get a partial map.
		Map<String,IBackgroundTask> tasks = new HashMap<String,IBackgroundTask>();
		String[] configFiles = resourceLoader.listResourceNames("/WEB-INF/cm/tasks/config/");
		// A null listing means no configuration folder, which yields an empty map rather than an
		// error.
		if ( configFiles == null )
			return tasks;
		for ( int i = 0 ; i < configFiles.length ; i++ )
		{
			String taskConfigurationFileName = configFiles[i];
			// Resources not ending in ".xml" are skipped without any indication.
			if ( taskConfigurationFileName.endsWith(".xml") )
			{
				BackgroundTask task = null;
				// A file that fails to parse or build is only logged and left out, while the name
				// checks below throw and abort the whole build.
				try
				{
					task = createBackgroundTaskFromConfigurationFile(taskConfigurationFileName, backgroundPeriodTimer);
				} 
				catch (Exception ex)
				{
					CMIndications.logException(new CMException("cmErrorParsingTaskConfig",new CMException.Parm("File",taskConfigurationFileName),new CMException.Parm("Message",ex.getMessage())));
					// If this task cannot be created properly, we just don't add it. But we do log an indication that an attempt was made to create it.
					continue;
				}
				// Each name must match its file name, so a duplicate here can only come from two
				// listed files whose names differ only in case; this check runs before the
				// name-match check.
				if ( tasks.containsKey(task.getName()))
				{
					throw new CMException("cmErrorTaskNameNotUnique",new CMException.Parm("Name",task.getName()));
				}
				// Case-insensitive match of file name to declared name: "purge.xml" declaring
				// name="Purge" is accepted, while "cleanup.xml" declaring name="Purge" throws.
				if ( taskConfigurationFileName.equalsIgnoreCase(task.getName()+".xml"))
				{
					tasks.put(task.getName(), task);
				}
				else
				{
					throw new CMException("cmErrorTaskNameDoesNotMatchFileName",new CMException.Parm("File",taskConfigurationFileName),new CMException.Parm("Name",task.getName()));
				}
			}
		}
		return tasks;
	}

	@Override
	public IBackgroundTask buildTask(String taskName, CMResourceLoader resourceLoader, IBackgroundPeriodTimer backgroundPeriodTimer) throws CMException
	{
		// Linear search; the first listed file whose name equals taskName + ".xml", ignoring case,
		// is used. Unlike buildTasks, the name declared inside the file is not compared, and
		// failures propagate to the caller instead of being logged.
		String[] configFiles = resourceLoader.listResourceNames("/WEB-INF/cm/tasks/config/");
		if ( configFiles != null )
		{
			for ( int i = 0 ; i < configFiles.length ; i++ )
			{
				String taskConfigurationFileName = configFiles[i];
				if ( taskConfigurationFileName.equalsIgnoreCase(taskName+".xml"))
				{
					return createBackgroundTaskFromConfigurationFile(taskConfigurationFileName, backgroundPeriodTimer);
				}
			}
		}
		// Reached when the listing is null or no file name matches.
		throw new CMException("cmErrorTaskConfigFileNotFound",new CMException.Parm("File",taskName+".xml"));
	}

	private BackgroundTask createBackgroundTaskFromConfigurationFile(String taskConfigurationFileName, IBackgroundPeriodTimer backgroundPeriodTimer) throws CMException
	{
		String taskConfigurationResourceName = "/WEB-INF/cm/tasks/config/" + taskConfigurationFileName;
		// CMException is rethrown unchanged; every other Throwable, including Errors, is turned by
		// the plugin loader into a parsing exception that names the full resource path.
		try
		{
			return this.createTaskFromResource(taskConfigurationResourceName, backgroundPeriodTimer);
		} 
		catch (CMException cmex)
		{
			throw cmex;
		}
		catch (Throwable ex)
		{
			throw this.pluginLoader.createConfigurationParsingException(taskConfigurationResourceName, ex);
		}
	}

	protected BackgroundTask createTaskFromResource(String taskConfigurationResourceName, IBackgroundPeriodTimer backgroundPeriodTimer) throws CMException
	{
		// Loading the document sits outside the try below, so its failures reach the caller's
		// handler without being wrapped here.
		Document taskConfigurationDocument = pluginLoader.getPluginConfigurationDocument(taskConfigurationResourceName);
		try
		{
			Element rootNode = taskConfigurationDocument.getRootElement();
			// Thread counts, traced: defaultThreads="4" with periods of 2 and 3 threads gives a
			// maximum of 3, and the default is lowered to 3; with no periods the maximum equals
			// the default of 4. One worker is created per thread of the maximum.
			int defaultNumberOfWorkerThreads = getDefaultThreads(rootNode);
			List<ExecutionPeriod> executionPeriods = getExecutionPeriods(rootNode, taskConfigurationResourceName, defaultNumberOfWorkerThreads); 
			int maximumNumberOfWorkerThreads = getMaximumNumberOfWorkerThreads(executionPeriods, defaultNumberOfWorkerThreads);
			// Be careful, it's possible an execution period has less worker threads than the default:
			if ( maximumNumberOfWorkerThreads < defaultNumberOfWorkerThreads )
				defaultNumberOfWorkerThreads = maximumNumberOfWorkerThreads;
			// Built before initialize and before period registration, which uses the task's name.
			BackgroundTask task = createTaskFromConfigurationElement(taskConfigurationResourceName,rootNode, maximumNumberOfWorkerThreads, defaultNumberOfWorkerThreads);
			// The task receives the whole configuration document, not just the root element.
			task.initialize(taskConfigurationDocument);
			addExecutionPeriodsForTask(task, executionPeriods, backgroundPeriodTimer);
			return task;
		}
		catch (Throwable ex)
		{
			// Catches Throwable, so a CMException raised inside this block is also passed to
			// createConfigurationParsingException.
			throw this.pluginLoader.createConfigurationParsingException(taskConfigurationResourceName, ex);
		}
	}

	/**
	 * With at least one period, the largest period count is returned and defaultThreads is
	 * ignored; the running maximum starts at 0, so periods all reporting 0 give 0. A null or empty
	 * list returns defaultThreads.
	 */
	private int getMaximumNumberOfWorkerThreads(List<ExecutionPeriod> executionPeriods, int defaultThreads)
	{
		if (executionPeriods != null && executionPeriods.size() > 0)
		{
			int maxNumberOfWorkerThreads = 0;
			for (ExecutionPeriod period : executionPeriods)
			{
				int numberOfWorkerThreads = period.getNumberOfWorkerThreads();
				
				if (numberOfWorkerThreads > maxNumberOfWorkerThreads)
				{
					maxNumberOfWorkerThreads = numberOfWorkerThreads;
				}
			}
			return maxNumberOfWorkerThreads;
		}
		else
		{
			return defaultThreads;
		}
	}

	/**
	 * Gets the execution periods, if they exist, that are specified in the task configuration XML file.
	 * 
	 * @param rootNode The root node of the task configuration XML file.
	 * @param taskConfigurationResourceName The name of the task configuration XML file.
	 * @param defaultNumberOfWorkerThreads The default number of worker threads per task.
	 * @return Returns a list of {@link ExecutionPeriod}s, if they exist in the rootNode, null otherwise.
	 * @throws CMException
	 */
	private List<ExecutionPeriod> getExecutionPeriods(Element rootNode, String taskConfigurationResourceName, int defaultNumberOfWorkerThreads) throws CMException
	{
		// Returns null when the root has no executionPeriods child; the default thread count is
		// passed to the periods builder along with the element.
		Element executionPeriodsElement = rootNode.element("executionPeriods");
		if (executionPeriodsElement != null)
		{
			return backgroundPeriodsBuilder.buildExecutionPeriods(executionPeriodsElement, taskConfigurationResourceName, defaultNumberOfWorkerThreads);
		}
		else
		{
			return null;
		}
	}

	private void addExecutionPeriodsForTask(BackgroundTask task, List<ExecutionPeriod> executionPeriods, IBackgroundPeriodTimer backgroundPeriodTimer)
	{
		// The flag and timer registration happen only for a non-empty list, so tasks without
		// periods are never registered with the timer.
		if (executionPeriods != null && executionPeriods.size() > 0)
		{
			task.setHasExecutionPeriods(true);
			backgroundPeriodTimer.addTaskExecutionPeriods(task.getName(), executionPeriods);
		}
	}

	/**
	 * The parameters must be added in the order and with the exact types of a BackgroundTask
	 * constructor: name, run type, restart millis, worker list, default worker count and
	 * explicit-start flag. getConstructor matches types exactly, so changing the order or a type
	 * here produces NoSuchMethodException. The run type is read before the restart time because
	 * validating the restart time needs it.
	 */
	protected BackgroundTask createTaskFromConfigurationElement(String taskConfigurationResourceName, Element rootNode, int totalNumberOfWorkerThreads, int defaultNumberOfWorkerThreads) throws Exception, IllegalAccessException, InstantiationException, IllegalArgumentException
	{
		ArrayList<Class<?>> parameterClasses = new ArrayList<Class<?>>();
		ArrayList<Object> parameterObjects = new ArrayList<Object>();

		String taskName = addRequiredParameterName(rootNode, taskConfigurationResourceName, parameterClasses, parameterObjects);
		BackgroundTaskRunType runType = addRequiredParameterRunType(rootNode, taskConfigurationResourceName, parameterClasses, parameterObjects);
		addOptionalParameterRestartInMillis(rootNode, taskName, parameterClasses, parameterObjects, runType);
		addParameterTaskWorkers(rootNode, taskConfigurationResourceName, parameterClasses, parameterObjects, taskName, totalNumberOfWorkerThreads);
		addParameterDefaultNumberofWorkers(parameterClasses, parameterObjects, defaultNumberOfWorkerThreads);
		addOptionalParameterExplicitStartOnly(rootNode, parameterClasses, parameterObjects);

		// getConstructor finds only public constructors; the objects are unboxed by reflection for
		// primitive parameters.
		BackgroundTask task = BackgroundTask.class.getConstructor(parameterClasses.toArray(new Class<?>[0])).newInstance(parameterObjects.toArray());

		return task;
	}
	
	private void addParameterDefaultNumberofWorkers(ArrayList<Class<?>> parameterClasses, ArrayList<Object> parameterObjects, int defaultNumberOfWorkerThreads)
	{
		// Integer.TYPE, not Integer.class, so the lookup matches a primitive int parameter.
		parameterClasses.add(Integer.TYPE);
		parameterObjects.add(defaultNumberOfWorkerThreads);
	}
	
	private void addParameterTaskWorkers(Element rootNode, String taskConfigurationResourceName, ArrayList<Class<?>> parameterClasses, ArrayList<Object> parameterObjects, String taskName, int totalNumberOfWorkerThreads) throws CMException, Exception
	{
		List<BackgroundTaskWorker> workers = createBackgroundTaskWorkers(totalNumberOfWorkerThreads, taskConfigurationResourceName, rootNode, taskName);
		// Declared as List.class rather than the LinkedList actually passed, to match the
		// constructor's parameter type.
		parameterClasses.add(List.class);
		parameterObjects.add(workers);
	}
	
	private int getDefaultThreads(Element rootNode)
	{
		int defaultThreads = 1;
		// An absent or empty attribute gives 1; a non-numeric value throws NumberFormatException,
		// which is wrapped by createTaskFromResource. There is no range check, so "0" is accepted.
		String defaultThreadsString = rootNode.attributeValue("defaultThreads");
		if ( defaultThreadsString != null && defaultThreadsString.length() > 0 )
			defaultThreads = Integer.parseInt(defaultThreadsString);
		return defaultThreads;
	}
	
	private List<BackgroundTaskWorker> createBackgroundTaskWorkers(int numberOfWorkers, String taskConfigurationResourceName, Element rootNode, String taskName) throws CMException, Exception
	{
		// Counting from 1 gives worker ids taskName_1 to taskName_N; a count of 0 or less produces
		// an empty list.
		List<BackgroundTaskWorker> workers = new LinkedList<BackgroundTaskWorker>();
		
		for (int i = 1; i <= numberOfWorkers; i++)
		{
			ArrayList<Class<?>> parameterClasses = new ArrayList<Class<?>>();
			ArrayList<Object> parameterObjects = new ArrayList<Object>();

			addParameterWorkerId(parameterClasses, parameterObjects, taskName, i);
			addParameterTaskName(parameterClasses, parameterObjects, taskName);
			// Handler, action, reporter and metrics objects are created anew on each iteration, so
			// no two workers share these instances.
			addRequiredParameterTaskHandler(rootNode, taskConfigurationResourceName, parameterClasses, parameterObjects);
			addParameterReportHandlerWrapper(rootNode, parameterClasses, parameterObjects, taskName);
			
	        // Worker constructor signature implied by the order above: (String workerId, String
	        // taskName, IBackgroundTaskHandler, IBackgroundTaskReporter).
	        BackgroundTaskWorker worker = BackgroundTaskWorker.class.getConstructor(parameterClasses.toArray(new Class<?>[0])).newInstance(parameterObjects.toArray());
	        workers.add(worker);
		}
		return workers;
	}
	
	private void addParameterWorkerId(ArrayList<Class<?>> parameterClasses, ArrayList<Object> parameterObjects, String taskName, int workerNumber)
	{
		parameterClasses.add(String.class);
		// For example, task "Purge" and worker 2 give the id "Purge_2".
		parameterObjects.add(taskName + "_" + workerNumber);
	}

	private void addParameterTaskName(ArrayList<Class<?>> parameterClasses, ArrayList<Object> parameterObjects, String taskName)
	{
		parameterClasses.add(String.class);
		parameterObjects.add(taskName);
	}
	
	private void addParameterReportHandlerWrapper(Element rootNode, ArrayList<Class<?>> parameterClasses, ArrayList<Object> parameterObjects, String taskName) throws CMException, Exception
	{
		// Either handler may be null when its attribute is absent; the reporter wrapper is still
		// created.
		IBackgroundTaskReporterHandler reportHandler = createBackgroundTaskReporterHandler(rootNode, taskName);
		IBackgroundTaskMetricsHandler metricsHandler = createBackgroundTaskMetricsHandler(rootNode);

		// Registered as the interface type so the worker constructor lookup matches.
		parameterClasses.add(IBackgroundTaskReporter.class);		
		parameterObjects.add(new BackgroundTaskReporter(reportHandler, metricsHandler, taskName));
	}
	
	private void addOptionalParameterRestartInMillis(Element rootNode, String taskName, ArrayList<Class<?>> parameterClasses, ArrayList<Object> parameterObjects, BackgroundTaskRunType runType) throws CMException
	{
		// Although optional in the file, a value is always added, since the task constructor
		// expects it; an absent attribute gives 0.
		long restartInMillis = getRestartInMillis(rootNode);
		validateRestartInMillis(taskName, restartInMillis, runType);
		parameterClasses.add(Long.TYPE);
		parameterObjects.add(restartInMillis);
	}

	private IBackgroundTaskMetricsHandler createBackgroundTaskMetricsHandler(Element rootNode) throws Exception
	{
		IBackgroundTaskMetricsHandler metricsHandler = null;
		// A metrics handler is created only when the attribute is non-empty, through its
		// no-argument constructor.
		String metricsHandlerClassName = rootNode.attributeValue("metricsHandler");
		if ( metricsHandlerClassName != null && metricsHandlerClassName.length() > 0 )
		{
			Class<?> metricsHandlerClass;
			// Locked because the static cache is shared across builder instances and threads.
			synchronized(pluginClasses)
			{
				metricsHandlerClass = pluginLoader.getPluginWithCaching(pluginClasses, metricsHandlerClassName);
			}
			metricsHandler = (IBackgroundTaskMetricsHandler)metricsHandlerClass.newInstance();
		}
		return metricsHandler;
	}

	private void addOptionalParameterExplicitStartOnly(Element rootNode, ArrayList<Class<?>> classes, ArrayList<Object> objects)
	{
		String explicitStartOnlyValue = rootNode.attributeValue("explicitStartOnly");
		boolean explicitStartOnly = false;
		if ( explicitStartOnlyValue != null && explicitStartOnlyValue.length() > 0 )
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text
			// gives false.
			explicitStartOnly = Boolean.parseBoolean(explicitStartOnlyValue);
		}
		classes.add( Boolean.TYPE );
		objects.add( explicitStartOnly );
	}

	private BackgroundTaskRunType addRequiredParameterRunType(Element rootNode, String taskConfigurationResourceName, ArrayList<Class<?>> parameterClasses, ArrayList<Object> parameterObjects) throws CMException
	{
		BackgroundTaskRunType runType = createBackgroundTaskRunType(taskConfigurationResourceName, rootNode);
		parameterClasses.add(BackgroundTaskRunType.class);
		parameterObjects.add(runType);
		return runType;
	}

	private void addRequiredParameterTaskHandler(Element rootNode, String taskConfigurationResourceName, ArrayList<Class<?>> parameterClasses, ArrayList<Object> parameterObjects) throws CMException, Exception
	{
		IBackgroundTaskHandler taskHandler = createBackgroundTaskHandler(taskConfigurationResourceName, rootNode);
		parameterClasses.add(IBackgroundTaskHandler.class);
		parameterObjects.add(taskHandler);
	}

	private String addRequiredParameterName(Element rootNode, String taskConfigurationResourceName, ArrayList<Class<?>> classes, ArrayList<Object> objects) throws CMException
	{
		String name = pluginLoader.getRequiredAttribute(rootNode, "name", taskConfigurationResourceName); 
		classes.add(String.class);
		objects.add(name);
		return name;
	}

	private BackgroundTaskRunType createBackgroundTaskRunType(String taskConfigurationResourceName, Element rootNode) throws CMException
	{
		String runTypeString = pluginLoader.getRequiredAttribute(rootNode, "runType", taskConfigurationResourceName);
		// The value is upper-cased before lookup, so "fixed_rate" maps to FIXED_RATE; an unknown
		// value throws IllegalArgumentException, which the caller wraps as a parsing error.
		return BackgroundTaskRunType.valueOf(runTypeString.toUpperCase());
	}

	private IBackgroundTaskHandler createBackgroundTaskHandler(String taskConfigurationResourceName, Element rootNode) throws CMException, Exception
	{
		// The taskHandler attribute is required; getRequiredAttribute reports its absence against
		// the resource name.
		String taskHandlerClassName = pluginLoader.getRequiredAttribute(rootNode, "taskHandler", taskConfigurationResourceName);
		Class<?> taskHandlerClass;
		synchronized(pluginClasses)
		{
			taskHandlerClass = pluginLoader.getPluginWithCaching(pluginClasses, taskHandlerClassName);
		}
		IBackgroundTaskAction action = createBackgroundTaskAction(rootNode);
		IBackgroundTaskHandler handler;
		// With a taskAction configured, the handler class needs a public constructor taking
		// IBackgroundTaskAction; otherwise its no-argument constructor is used.
		if ( action != null )
		{
			handler = (IBackgroundTaskHandler)taskHandlerClass.getConstructor(IBackgroundTaskAction.class).newInstance(action);
		}
		else
		{
			handler = (IBackgroundTaskHandler)taskHandlerClass.newInstance();
		}
		return handler;
	}

	private IBackgroundTaskAction createBackgroundTaskAction(Element rootNode) throws CMException, Exception
	{
		IBackgroundTaskAction action = null;
		String actionClassName = rootNode.attributeValue("taskAction");
		if ( actionClassName != null && actionClassName.length() > 0 )
		{
			Class<?> actionClass;
			synchronized(pluginClasses)
			{
				actionClass = this.pluginLoader.getPluginWithCaching(pluginClasses, actionClassName);
			}
			action = (IBackgroundTaskAction)actionClass.newInstance();
		}
		return action;
	}

	private IBackgroundTaskReporterHandler createBackgroundTaskReporterHandler(Element rootNode, String taskName) throws CMException, Exception
	{
		IBackgroundTaskReporterHandler reportHandler = null;
		String reportHandlerClassName = rootNode.attributeValue("reportHandler");
		if ( reportHandlerClassName != null && reportHandlerClassName.length() > 0 )
		{
			// May be null when the element is absent, and is passed to the constructor as is.
			Element reporterHandlerOptions = rootNode.element("reportHandlerOptions");
			Class<?> reportHandlerClass;
			synchronized(pluginClasses)
			{
				reportHandlerClass = pluginLoader.getPluginWithCaching(pluginClasses, reportHandlerClassName);
			}
			// Report handler classes need a public (String, Element) constructor that receives the
			// task name and the options element.
			reportHandler = (IBackgroundTaskReporterHandler)reportHandlerClass.getConstructor(String.class, Element.class).newInstance(taskName, reporterHandlerOptions);			
		}
		return reportHandler;
	}

	private long getRestartInMillis(Element node)
	{
		double restartInMinutes = 0;
		String restartInMinutesString = node.attributeValue("restartInMinutes");
		// Parsed as a double, so fractions are allowed: "0.5" minutes gives 30000 ms; a
		// non-numeric value throws NumberFormatException.
		if ( restartInMinutesString != null && restartInMinutesString.length() > 0 )
			restartInMinutes = new Double(restartInMinutesString);
		return convertMinutesToMillis(restartInMinutes);
	}

	private void validateRestartInMillis(String taskName, long restartInMillis, BackgroundTaskRunType runType) throws CMException
	{
		// RUN_ONCE must have no positive restart time, while FIXED_DELAY and FIXED_RATE need a
		// positive one; other run types are not checked. The error reports the value in
		// milliseconds, not the configured minutes.
		if ( (runType.equals(BackgroundTaskRunType.RUN_ONCE) && restartInMillis > 0) 
			|| ((runType.equals(BackgroundTaskRunType.FIXED_DELAY) || runType.equals(BackgroundTaskRunType.FIXED_RATE)) && restartInMillis <= 0 ))
		{
			throw new CMException("cmErrorIllegalTaskRestartTime",new CMException.Parm("Name",taskName),new CMException.Parm("Restart",String.valueOf(restartInMillis)));
		}
	}

	private long convertMinutesToMillis(double restartInMinutes)
	{
		// The cast truncates toward zero: 0.00001 minutes is 0.6 ms, which becomes 0 and so fails
		// validation for FIXED_DELAY or FIXED_RATE. Values beyond the long range are clamped to
		// Long.MAX_VALUE by the cast.
		return (long)( restartInMinutes * 60 * 1000 );		
	}
}
