/*
 * Registers the metrics MBeans under the single service name "contentManagerService".
 * registerMBeans always registers the session and external object store metrics, and registers
 * externalized-document metrics only when ArchivingUtil reports that archiving software is
 * installed. Every registration goes through the replaceable MBeanServer held in server, whose
 * default forwards to PogoMBeanServer.
 */
package com.norbevia.perfMonitor.jmx;

import com.norbevia.cm.server.UserSessionCache;
import com.norbevia.cm.util.ArchivingUtil;
import com.norbevia.perfMonitor.PerfCounter;
import com.norbevia.pogo.monitoring.CounterMbeanInterface;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;

/**
 * 
 * Register the MBean with the server 
 * 
 */
public class MBeanRegister {

    private static String serviceName = "contentManagerService";
    
    protected static ArchivingUtil archiveUtil;
    
    /**
     * The default registrar ignores its service argument and uses the serviceName field instead.
     * It casts the bean to CounterMbeanInterface, so an object that does not implement that
     * interface throws ClassCastException.
     */
    protected static MBeanServer pogoServer = new MBeanServer()
    {
        public void registerMBean(String service, String mbeanName, Object mbean)
        {
            PogoMBeanServer server = PogoMBeanServer.getInstance();
            CounterMbeanInterface pogoMbean = (CounterMbeanInterface) mbean;
            server.registerMBean( pogoMbean, serviceName );
        }
    };

    protected static MBeanServer server = pogoServer;

    /** Registers all server managed beans */
    public static void registerMBeans() {
        registerSessionMetricsMBean();
        if(isRepositoryIntegrationInstalled()) {
        	registerExternalizedDocumentMetricsMBean();
        }
        
		registerExternalObjectStoreMBean();
    }

	private static void registerExternalObjectStoreMBean() {
		ExternalObjectStoreMetrics eosMetrics = ExternalObjectStoreMetrics.getInstance();
		registerBean(eosMetrics.getName(), eosMetrics);
	}
    
    /**
     * Creates ArchivingUtil on first use only; a value already set in the protected field is
     * reused.
     */
    protected static boolean isRepositoryIntegrationInstalled() {
    	if(archiveUtil == null) {
    		archiveUtil = new ArchivingUtil();
    	}
    	return archiveUtil.isArchivingSoftwareInstalled();
    }

    protected static MBeanServer getServer(){
        return server;
    }

    /** Sets the MBeanServer */
    protected static void setServer(MBeanServer newRegistrar) {
        // Replaces the registrar used by every later registerBean call.
        server = newRegistrar;
    }

    /**
     * Creates a new SessionMetrics on each call and makes it the notification target of the shared
     * sessions-total counter before registering it.
     */
    private static void registerSessionMetricsMBean() {
        SessionMetrics sessionMetrics = new SessionMetrics("session");
        PerfCounter sessionsTotal = UserSessionCache.PERF_COUNTER_SESSIONS_TOTAL;
        sessionsTotal.setNotificationObject(sessionMetrics);
        registerBean(sessionMetrics.getName(), sessionMetrics);
    }

    private static void registerExternalizedDocumentMetricsMBean() {
    	ExternalizedDocumentMetrics externalizedDocumentMetrics = ExternalizedDocumentMetrics.getSharedInstance();
        registerBean(externalizedDocumentMetrics.getName(), externalizedDocumentMetrics);
    }
    
    private static void registerBean( String name, Object mbean ) {
        // All metrics are registered under contentManagerService
        getServer().registerMBean( serviceName, name, mbean);     
    }

    /**
     * The seam between registration and the concrete MBean server; the default implementation is
     * pogoServer.
     */
    protected interface MBeanServer { 
        void registerMBean(String service, String mbeanName, Object mbean );
    }
}
