/*
 * Adds only public string constants to the inherited DataDescriptor. Each constant names a key,
 * and the class defines no behavior of its own.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.repositoryPluginFramework.DataDescriptor;

public class ArchiveDataDescriptor extends DataDescriptor {

	static public final String REPORT_SEARCH_PATH	  = "reportSearchPath";
	static public final String REPORT_STORE_ID		  = "reportStoreID";
	static public final String REPORT_VIEW_SEARCH_PATH= "reportViewSearchPath";
	static public final String REPORT_VIEW_STORE_ID   = "reportViewStoreID";
	static public final String CREATION_TIME		  = "creationTime";
	
	/**
	 * A second group of key names, kept apart from the five constants above.
	 */
	static public final String OBJECT_CLASS			  = "objectClass";
	static public final String REPORT_VIEW			  = "reportView";
	static public final String SEARCH_PATH			  = "searchPath";
	static public final String STORE_ID				  = "storeID";
	
}
