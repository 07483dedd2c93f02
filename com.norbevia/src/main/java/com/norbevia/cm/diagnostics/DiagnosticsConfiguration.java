/*
 * Sets up the content manager's diagnostics in two steps. configure forces the listed classes to
 * load and initialize. systemConfigurationLoaded later builds a default aggregator over the
 * CM.TOTAL, CM.DB and CM.CAM counters. It gives that aggregator a CSV report generator writing
 * rotating log files under the directory from CMEnvironment.getCRNLogsDir, then registers it with
 * ContentManager.diagnosticsManager.
 */
package com.norbevia.cm.diagnostics;

import com.norbevia.cm.diagnostics.serialization.CounterSerializer;
import com.norbevia.cm.diagnostics.serialization.CounterSerializerFactory;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.util.CMEnvironment;
import com.ibm.bi.cognos.shaded.org.apache.log.Hierarchy;
import com.ibm.bi.cognos.shaded.org.apache.log.Logger;

import java.io.IOException;

public class DiagnosticsConfiguration 
{
	private static boolean configured = false;
	
	/**
	 * Loading these classes runs their static initializers. Names that do not start with "com."
	 * are prefixed with "com.norbevia.cm.".
	 */
	private static final String[] classes = new String[] {
		"server.ContentManager",
		"cam.AAACounterProxy",
	};
	private static final String CM_METRICS_DEFAULT_FILE = "cmMetrics"; 
	
	public static void configure()
	{
		if (configured)
			return;

		for (int i=0; i<classes.length; i++)
		{
			String cls = classes[i];
			if(!cls.startsWith("com.")) {
				cls = "com.norbevia.cm."+cls;
			}
			try {
				// Passing true runs the static initializers. A missing class is printed and the
				// loop moves on to the next name.
				Class.forName(cls, true, DiagnosticsConfiguration.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void systemConfigurationLoaded() {
		constructDefaultAggregator();
	}

	//construct a default aggregator
	private static void constructDefaultAggregator(){
		DiagnosticsManager diagMgr = ContentManager.diagnosticsManager;
		Aggregator agg = new Aggregator("##CMDefaultMeasure", diagMgr.getCounterDescriptor("CM.TOTAL"), 
				diagMgr.getCounterDescriptor("CM.DB"), diagMgr.getCounterDescriptor("CM.CAM"));
		CSVReportGenerator reporter = null;
		try {
			Logger myLogger = Hierarchy.getDefaultHierarchy().getLoggerFor("com.norbevia.cm");
			
			String header = ReadyToGraphCSVReportGenerator.generateHeaderFor(agg);
			String footer = null; 
			// Files are named cmMetrics, underscore, the date and .log; seven are kept and a new
			// file starts each day. The target sets the com.norbevia.cm logger's targets to its
			// own file target and the logger's priority to INFO.
			ReportTarget target = new LogKitTarget(myLogger, CMEnvironment.getCRNLogsDir(), CM_METRICS_DEFAULT_FILE, ".log", 7, 1, header, footer);
			
			CounterSerializer serializer = CounterSerializerFactory.getSerializerForType(agg.getCounterType());
			reporter = new ReadyToGraphCSVReportGenerator(target, serializer, agg.getCounters(), agg.hasGroups());
			agg.setReportGenerator(reporter);
		}
		catch (IOException ioe) {
			CMIndications.logException(new CMException(ioe, "cmErrorLoggingDefaultMeasure", new CMException.Parm[] {new CMException.Parm("measureName", "##CMDefaultMeasure")}));
		}
		
		// This registration runs even if report setup failed, in which case setReportGenerator was
		// never called. A second call throws IllegalStateException because the name is already
		// registered.
		diagMgr.registerAggregator(agg);
	}
	

}
