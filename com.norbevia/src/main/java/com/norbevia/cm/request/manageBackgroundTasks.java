/*
 * Handles an administrator-only request that runs one background-task or queue command and writes
 * the XML response. prepareRequest must run first: it stores the root element's first child in
 * manageTasksXML_ and reads that child's reloadConfiguration flag. handle then checks that the
 * caller is an administrator, writes the opening response element, lets doAction dispatch on the
 * child's element name, and closes the element. The command methods drive a shared task manager
 * and queue manager, and the reporting commands write nested XML between the opening and closing
 * tags.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.backgroundTask.BackgroundTasksManager;
import com.norbevia.cm.backgroundTask.IBackgroundTasksManager;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueStatus;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueStatusInfo;
import com.norbevia.cm.queues.CMQueueManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;

import java.util.SortedSet;
import java.util.TreeSet;

import org.dom4j.Element;

public class manageBackgroundTasks extends RequestHandler {

	/**
	 * Holds the command element, which is the first child of the request root; its name chooses
	 * the command and its name attribute picks a task or queue.
	 */
	private XMLElement manageTasksXML_;
	/**
	 * Set by getParams, and false unless the command element has reloadConfiguration="true" in any
	 * letter case; only startTask and startAllTasks pass it on.
	 */
	private boolean reloadConfiguration;
	/**
	 * Both managers come from getManager at construction, so every command in this handler works
	 * on the same manager instances.
	 */
	private IBackgroundTasksManager taskManager = BackgroundTasksManager
			.getManager();
	private ICMQueueManager queueManager = CMQueueManager.getManager();

	public manageBackgroundTasks(CMStore store) {
		super(store);
	}

	protected String getResponseString() {
		return "manageBackgroundTasksResponse";
	}

	public boolean handle(IConfiguration c, Request rq) throws CMException {
		CMExecutionContext ctx = CMExecutionContext.get();
		// A caller who is not an administrator gets the same cmUnknownRequest error as for a
		// request that does not exist, naming manageBackgroundTasks.
		if (!ctx.getCurrentUserIsAdministrator()) {
			throw new CMException("cmUnknownRequest",
					new CMException.Parm("Name", "manageBackgroundTasks"));
		}
		boolean rc = false;
		CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
		out.indent();
		out.print(baLT);
		out.print(s2ba(getCMPrefixString()));
		out.print(baColon);
		out.print(getResponseString());
		out.print(" xmlns:");
		out.print("cm");
		out.print("=\"");
		out.print(getBiBusNamespace());
		// When the v1 namespace exists, the first attribute's closing quote is written here; the
		// quote written before ">" then closes the cm1 attribute, and otherwise it closes the cm
		// attribute.
		if (getCMS_V1Namespace() != null) {
			out.print("\"");
			out.print(" xmlns:");
			out.print("cm1");
			out.print("=\"");
			out.print(getCMS_V1Namespace());
		}
		out.print("\">\r\n");
		out.println();
		out.indent();
		// Any command output is written between the opening and closing response tags. An
		// exception here leaves the closing tag unwritten.
		rc = doAction(out);
		out.unindent();
		out.print(baLT_Slash);
		out.print(s2ba(getCMPrefixString()));
		out.print(baColon);
		out.print(getResponseString());
		out.print(baGT);
		out.unindent();
		out.flush();
		return rc;
	}

	private boolean doAction(CMIndentedPrintStream out) throws CMException {
		// Names are compared ignoring case, so "StartTask" and "starttask" both run startTask.
		if (manageTasksXML_.name_.equalsIgnoreCase("startManager")) {
			startManager(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("stopManager")) {
			stopManager(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("startAllTasks")) {
			startAllTasks(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("stopAllTasks")) {
			stopAllTasks(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("startTask")) {
			startTask(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("stopTask")) {
			stopTask(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("taskRunningState")) {
			taskRunningState(out);
		} else if (manageTasksXML_.name_
				.equalsIgnoreCase("waitForTaskCompletion")) {
			waitForTaskCompletion(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("startQueueManager")) {
			startQueueManager(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("stopQueueManager")) {
			stopQueueManager(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("getQueuesStatus")) {
			getQueuesStatus(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("getQueueStatus")) {
			getQueueStatus(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("cleanQueue")) {
			cleanQueue(out);
		} else if (manageTasksXML_.name_
				.equalsIgnoreCase("getTasksInformation")) {
			getTasksInformation(out);
		} else if (manageTasksXML_.name_.equalsIgnoreCase("getTaskInformation")) {
			getTaskInformation(out);
		} else if (manageTasksXML_.name_
				.equalsIgnoreCase("startBlackoutPeriod")) {
			startBlackoutPeriod(out);
		} else if (manageTasksXML_.name_
				.equalsIgnoreCase("stopBlackoutPeriod")) {
			stopBlackoutPeriod(out);
		} else {
			// An unrecognised command name ends in IllegalStateException, not CMException.
			throw new IllegalStateException("Missing command element");
		}
		return true;
	}

	private void cleanQueue(CMIndentedPrintStream out) throws CMException {
		// The queue name is required; a missing or empty name attribute raises CMException before
		// the queue manager is called.
		String queueName = getRequiredAttribute(manageTasksXML_, "name");
		queueManager.cleanQueue(getStore(), queueName);
	}

	private void getQueueStatus(CMIndentedPrintStream out) throws CMException {
		String queueName = getRequiredAttribute(manageTasksXML_, "name");
		printOutQueueStatus(out, queueName);
	}

	private void stopBlackoutPeriod(CMIndentedPrintStream out)
			throws CMException {
		taskManager.stopBlackoutPeriod();
	}

	private void startBlackoutPeriod(CMIndentedPrintStream out)
			throws CMException {
		taskManager.startBlackoutPeriod();
	}

	private void waitForTaskCompletion(CMIndentedPrintStream out)
			throws CMException {
		// Blocking queues are stopped before the wait for the named task begins.
		String taskName = getRequiredAttribute(manageTasksXML_, "name");
		((CMQueueManager) queueManager).stopBlockingQueues();
		((BackgroundTasksManager) taskManager).waitForTaskCompletion(taskName);
	}

	private void taskRunningState(CMIndentedPrintStream out)
			throws CMException {
		// Writes only the name and the running state; getTaskInformation also adds the queue name.
		String taskName = getRequiredAttribute(manageTasksXML_, "name");
		out.println("<taskInformation>");
		out.indent();
		out.print("<taskName>");
		out.print(taskName);
		out.println("</taskName>");
		out.print("<runningState>");
		out.print(getTaskRunningState(taskName));
		out.println("</runningState>");
		out.unindent();
		out.println("</taskInformation>");
	}

	private void stopTask(CMIndentedPrintStream out) throws CMException {
		String taskName = getRequiredAttribute(manageTasksXML_, "name");
		taskManager.stopTask(taskName);
	}

	private void startTask(CMIndentedPrintStream out) throws CMException {
		String taskName = getRequiredAttribute(manageTasksXML_, "name");
		taskManager.startTask(taskName, reloadConfiguration);
	}

	private void stopAllTasks(CMIndentedPrintStream out) throws CMException {
		taskManager.stopAllTasks();
	}

	private void startAllTasks(CMIndentedPrintStream out) throws CMException {
		taskManager.startAllTasks(reloadConfiguration);
	}

	private void stopManager(CMIndentedPrintStream out) throws CMException {
		try {
			taskManager.stop();
		} catch (CMException e) {
			// A manager that is not started counts as already stopped, so repeating stopManager
			// does not fail; any other error code is rethrown.
			if (e.getCode().equalsIgnoreCase(
					"cmErrorTasksManagerNotStarted") == false)
				throw e;
		}
	}

	private void startManager(CMIndentedPrintStream out) throws CMException {
		try {
			taskManager.start(true);
		} catch (CMException e) {
			// Starting an already started manager is ignored in the same way, so startManager can
			// be repeated.
			if (e.getCode().equalsIgnoreCase(
					"cmErrorTasksManagerAlreadyStarted") == false)
				throw e;
		}
	}

	private void stopQueueManager(CMIndentedPrintStream out)
			throws CMException {
		queueManager.stop();
	}

	private void startQueueManager(CMIndentedPrintStream out)
			throws CMException {
		queueManager.start();
	}

	private void getQueuesStatus(CMIndentedPrintStream out) throws CMException {
		out.println("<queuesStatus>");
		out.indent();
		// Copying into a TreeSet lists queues in ascending name order, for example "alpha" before
		// "beta", whatever order the manager returns.
		SortedSet<String> queueNames = new TreeSet<String>(queueManager
				.getQueueNames());
		for (String queueName : queueNames) {
			printOutQueueStatus(out, queueName);
		}
		out.unindent();
		out.println("</queuesStatus>");
	}

	private void printOutQueueStatus(CMIndentedPrintStream out,
			String queueName) throws CMException {
		// The queue status is fetched from the queue manager, and each status entry is then read
		// from the store to give one statusInfo element with its state and count.
		ICMQueueStatus queueStatus = queueManager.getStatus(getStore(),
				queueName);
		out.println("<queueStatus>");
		out.indent();
		out.print("<queueName>");
		out.print(queueName);
		out.println("</queueName>");
		out.println("<status>");
		out.indent();
		for (ICMQueueStatusInfo statusInfo : queueStatus.getStatus(getStore())) {
			out.println("<statusInfo>");
			out.indent();
			out.print("<state>");
			out.print(statusInfo.getState());
			out.println("</state>");
			out.print("<count>");
			out.print(statusInfo.getCount());
			out.println("</count>");
			out.unindent();
			out.println("</statusInfo>");
		}
		out.unindent();
		out.println("</status>");
		out.unindent();
		out.println("</queueStatus>");
	}

	private void getTasksInformation(CMIndentedPrintStream out)
			throws CMException {
		out.println("<tasksInformation>");
		out.indent();
		// Lists every configured task, whether or not it is scheduled or running.
		for (String taskName : taskManager.getConfiguredTaskNames()) {
			getTaskInformation(out, taskName);
		}
		out.unindent();
		out.println("</tasksInformation>");
	}

	private void getTaskInformation(CMIndentedPrintStream out)
			throws CMException {
		String taskName = getRequiredAttribute(manageTasksXML_, "name");
		getTaskInformation(out, taskName);
	}

	private void getTaskInformation(CMIndentedPrintStream out, String taskName)
			throws CMException {
		out.println("<taskInformation>");
		out.indent();
		out.print("<taskName>");
		out.print(taskName);
		out.println("</taskName>");

		// The queue name is taken from a queueName child of the task's run options. It is written
		// as empty when the run options or that child are missing.
		Element runOptions = taskManager.getTaskRunOptions(taskName);

		String queueName = "";
		if (runOptions != null) {
			Element queueNameElement = runOptions.element("queueName");
			if (queueNameElement != null)
				queueName = queueNameElement.getTextTrim();
		}
		out.print("<queueName>");
		out.print(queueName);
		out.println("</queueName>");

		String runningState = getTaskRunningState(taskName);
		out.print("<runningState>");
		out.print(runningState);
		out.println("</runningState>");

		out.unindent();
		out.println("</taskInformation>");
	}

	/**
	 * Running wins over Scheduled because it is checked second. A task that is both scheduled and
	 * running gives "Running", and a task that is neither gives an empty string.
	 */
	private String getTaskRunningState(String taskName) throws CMException {
		String runningState = "";
		if (taskManager.isTaskScheduled(taskName)) {
			runningState = "Scheduled";
		}
		if (taskManager.isTaskRunning(taskName)) {
			runningState = "Running";
		}
		return runningState;
	}

	/**
	 * Performs no checks; the administrator check happens in handle instead.
	 */
	public void validate(IConfiguration c, Request r) throws CMException {
	}

	public void getParams(XMLElement requestElement) throws CMException {
		try {
			reloadConfiguration = false;
			// A NullPointerException from a missing child or attribute is caught below and leaves
			// reloadConfiguration false.
			if (requestElement.getChild(0).getAttribute("reloadConfiguration")
					.equalsIgnoreCase("true")) {
				reloadConfiguration = true;
			}
		} catch (NullPointerException e) {
			// The early return still runs the finally block, so the command element is stored even
			// when the attribute is absent.
			return;
		} finally {
			manageTasksXML_ = requestElement.getChild(0);
		}
	}

	/**
	 * Must run before handle, because doAction and the command methods read the manageTasksXML_
	 * value set here.
	 */
	public void prepareRequest(IConfiguration c, Request rq)
			throws CMException {
		getParams(getRootElement());
	}

	private String getRequiredAttribute(XMLElement element,
			String attributeName) throws CMException {
		String name = element.getAttribute(attributeName);
		// An empty string is rejected the same way as a missing attribute, for example name="".
		if (name == null || name.length() <= 0) {
			throw new CMException("Missing required attribute " + attributeName);
		}
		return name;
	}
}
