package com.norbevia.cm.cmtop.core.data.triggers;

import java.util.ArrayList;
import java.util.List;

public class CMTopTriggerConstants {
	
	public static final String TRIGGER_TOPIC_REQUESTS = "Requests";
	public static final String TRIGGER_TOPIC_SESSIONS = "Sessions";
	public static final String TRIGGER_TOPIC_COUNTERS = "Counters";
	public static final String TRIGGER_TOPIC_STACKTRACE = "StackTrace";
	public static final String TRIGGER_TOPIC_SYSTEM = "System";
	
	/**
	 * List holding all the supported topics for the CMTopRowFilterTrigger
	 * and CountTrigger implementations
	 */
	public static final List<String> SUPPORTED_TABLE_TRIGGER_TOPICS = new ArrayList<String>(2);
	
	/**
	 * List holding all the supported topics for trigger based on an arbitrary
	 * class implementing the CMTopTrigger interface.
	 */
	public static final List<String> SUPPORTED_TRIGGER_TOPICS = new ArrayList<String>(2);

	static {
		SUPPORTED_TABLE_TRIGGER_TOPICS.add(TRIGGER_TOPIC_REQUESTS);
		SUPPORTED_TABLE_TRIGGER_TOPICS.add(TRIGGER_TOPIC_SESSIONS);
				
		SUPPORTED_TRIGGER_TOPICS.add(TRIGGER_TOPIC_REQUESTS);
		SUPPORTED_TRIGGER_TOPICS.add(TRIGGER_TOPIC_SESSIONS);
	}
	

}
