/*
 * Holds a snapshot of system state as public mutable fields: info strings, a flag for whether JVM
 * data is present, the JVM properties and three JVM memory figures.
 */
package com.norbevia.cm.cmtop.core.data;

import java.util.Properties;

public class CMSystemState 
{
	// some "info" fields
	public String info_buildNumber 	=	null;
	public String info_startTime	=	null;
	public String info_currentTime	=	null;
	public String info_state		=	null;
	
	public boolean jvmInfoPresent	=	false;
	
	public Properties jvm_properties=	null;
	public long jvm_mem_total;
	public long jvm_mem_free;
	public long jvm_mem_max;
}
