/*
 * Holds the fully qualified ids of seven views as string constants. Perspective repeats these same
 * ids as literals, so changing an id here means changing it there as well.
 */
package com.norbevia.cm.cmtools.rcp.constants;

/**
 * Constant definitions for plug-in CMToolsPlugin
 */
 
public class CMToolsPluginConstants 
{
	public static final String CMTOP_VIEW_ID = "com.norbevia.cm.cmtop.views.CMTopView";
	public static final String CMSIZE_VIEW_ID = "com.norbevia.cm.cmsize.views.CMSizeView";
	public static final String CMTRACE_VIEW_ID = "com.norbevia.cm.cmtrace.views.CMTraceView";
	public static final String CMTESTER_VIEW_ID = "com.norbevia.cm.cmtester.views.CMTesterView";
	public static final String CMTASKS_VIEW_ID = "com.norbevia.cm.cmtasks.views.CMTasksView";
	public static final String CMQUEUES_VIEW_ID = "com.norbevia.cm.cmqueues.views.CMQueuesView";
	public static final String GER_VIEW_ID = "com.ibm.norbevia.cm.ger.views.GERView";

}
