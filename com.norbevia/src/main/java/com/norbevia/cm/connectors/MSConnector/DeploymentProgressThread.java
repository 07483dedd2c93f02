/*
 * Posts deployment progress to the monitor service as history details at fixed intervals while a
 * deployment runs. The constructor stores the deployment and a serialized copy of the caller's bus
 * header. run starts a daemon timer that fires every PROGRESS_LOG_FREQUENCY milliseconds, after an
 * equal first delay. Each tick sets up an execution context on the timer thread and sends the
 * deployed and failed counts under the deployment's event ID. terminateDeploymentProgress cancels
 * the timer and clears the running flag.
 */
package com.norbevia.cm.connectors.MSConnector;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.request.Deployment;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.XMLElement;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DeploymentProgressThread {

	private Timer timer = null;
	private boolean isRunning = false;
	private boolean isExport = false;
	private Deployment deploymentHandle = null;
	/**
	 * Stays null when the context has no header, and each tick then sets that null header on its
	 * execution context.
	 */
	private String bibusHeader = null;

	public DeploymentProgressThread(Deployment obj,
			CMExecutionContext deploymentExeC, boolean export) {
		deploymentHandle = obj;
		isExport = export;
		XMLElement xmlBibusHeaderReceived = deploymentExeC.getBiBusHeaderElement();

		if (xmlBibusHeaderReceived == null) {
			return;
		}

		// Work on a copy of the received header, without the conversation context
		XMLElement xmlBibusHeader = XMLElement
				.copyFrom(xmlBibusHeaderReceived);
		XMLElement xmlTracking = xmlBibusHeader
				.getOptionalChildWithName("tracking");
		if (xmlTracking != null) {
			xmlTracking.deleteChildWithName("conversationContext");
		}

		// The header is serialized once here and reused by every tick.
		bibusHeader = xmlBibusHeader.makeXML("\t", true, true);
	}

	public void run() {
		isRunning = true;
		timer = new Timer(true);

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// A tick that finds the flag cleared cancels its own task instead of posting.
				if (isRunning) {
					// fetch details
					addHistoryDetail();
				} else {
					cancel();
				}
			}
		};

		timer.schedule(task, AdvancedSettings.PROGRESS_LOG_FREQUENCY,
				AdvancedSettings.PROGRESS_LOG_FREQUENCY);
	}

	private void addHistoryDetail() {
		// create context and set locale as server locale
		setThreadExecutionContext();
		// Example: 12 objects deployed and 1 failed give parameters deployed "12" and failed "1"
		// for the export or import progress message.
		CMException.Parm[] parms = {
				new CMException.Parm("deployed", Integer.toString(deploymentHandle
						.getNumberOfObjectsDeployed())),
				new CMException.Parm("failed", Integer.toString(deploymentHandle
						.getNumberOfObjectsFailed())) };

		String code = isExport ? "cmDeploymentProgressExport"
				: "cmDeploymentProgressImport";
		CMException detailEx = new CMException(code, parms);
		// The message text is rendered in the JVM default locale.
		String detail = CMError.trimErrorCode(detailEx
				.getMessage(Locale.getDefault()));
		try {
			MonitorServiceDelegate msd = MSConnector.getMSConnector();

			String eventId = deploymentHandle.getEventId();
			// A missing event ID is handled like a failed send: it is logged, the context is torn
			// down, and the next tick tries again.
			if (eventId == null) {
				throw new CMException("cmMissingEventId");
			}

			msd.addHistoryDetail(detail, "info", eventId);
		} catch (CMException ex) {
			CMIndications.logException(ex);
			CMExecutionContext.tearDown();
		}
	}

	private void setThreadExecutionContext() {
		// Ticks run on the timer's thread, so each one builds its own context there. Content and
		// product locales are both set to the server locale, and the stored header is attached.
		CMExecutionContext.setUp();
		CMExecutionContext thisExecutionContext = CMExecutionContext.get();
		String strSessionContentLocale = ConfigurationFactory.getConfig()
				.getServerLocale().toString();
		thisExecutionContext.setPreference(CMPreference.CONTENTLOCALE,
				strSessionContentLocale);
		thisExecutionContext.setPreference(CMPreference.PRODUCTLOCALE,
				strSessionContentLocale);
		thisExecutionContext.setRequestContext("DeploymentProgress_REQ");
		thisExecutionContext.setSessionContext("DeploymentProgress_SESS");
		thisExecutionContext.setBIBUSheader(bibusHeader);
	}

	public void terminateDeploymentProgress() {
		if (timer != null) {
			timer.cancel();
		}
		isRunning = false;
	}

}
