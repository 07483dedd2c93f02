/*
 * Keeps the latest status text for each thread in one shared map, stamped with the thread and the
 * time. The static calls act on the current thread and forward to a single instance whose
 * synchronized methods guard the map. initialize must run first because instance_ is null until
 * then, and calling it again drops all entries.
 */
package com.norbevia.cm.server;

import java.util.Date;
import java.util.HashMap;

public class CMStatusManager 
{
	public static void clearStatus()	{
	    instance_.clearStatus(Thread.currentThread());
	}    
	
	public static void updateStatus( String statusInfo ) {
	    // Entries are keyed by thread, so a new update replaces that thread's earlier status.
	    instance_.updateStatus(
	        new StatusInfo( Thread.currentThread(), new Date(), statusInfo ));
	}
	
	public static StatusInfo[] getAllStatus() {
	    return instance_.getAllStatusSynched();
	}
	
	public static void initialize()	{
	    instance_ = new CMStatusManager();    
	}
	
	public static final class StatusInfo	{
	    private StatusInfo( Thread statusThread, Date statusTime, String statusInfo )		{
	        thread_ = statusThread;
	        time_ = statusTime;
	        info_ = statusInfo;
	    }    
	    public String getInfo()	{
	        return info_;
	    }   
	    public Thread getThread() {
	        return thread_;
	    }
	    public Date getTime() {
	        return time_;
	    }
	    private Thread thread_;
	    private Date   time_;
	    private String info_;
	}
	
	public CMStatusManager()	{
	    events_ = new HashMap();
	}
	
	/**
	 * Copies the values into a new array so callers get a snapshot.
	 */
	private synchronized StatusInfo[] getAllStatusSynched()	{
	    int eventCount = instance_.events_.size();
	    return (StatusInfo[])instance_.events_.values().toArray(
	        new StatusInfo[eventCount]);  
	}
	
	private synchronized void clearStatus( Thread statusThread ) {
	    events_.remove( statusThread );
	}
	
	private synchronized void updateStatus( StatusInfo info ) {
	    events_.put( info.thread_, info );
	}
	
	private HashMap events_;
	private static CMStatusManager instance_;
}
