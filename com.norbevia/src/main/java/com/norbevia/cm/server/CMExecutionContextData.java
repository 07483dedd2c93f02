package com.norbevia.cm.server;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.trustedServices.trustedService;

import java.util.ArrayList;
import java.util.Map;

/**
 * Data for the thread context
 * 
 */
public class CMExecutionContextData implements Cloneable {
	private String threadName_;
	private CMStore store_;
	/**
	 * Clone gives each copy its own cloned session entry.
	 */
	private UserSessionCacheEntry currentUserSession_;
	private String trustedCredential_;
	private String securityBlob_;
	private String BIBUSheader_;

	private RequestManager requestManager_;
	private String CAMAdditionalInfo_;
	private String CAMAdditionalInfoOld_;
	private boolean inAdditionalInfoNow;
	private String sessionContext_;
	private trustedService trustedService_;
	private String trustedServiceId_;
	private String trustedValue_;
	private String requestContext_;

	private AuditContext auditContext_;

	private int hopCount_;
	private String stepContext_;
	private XMLElement conversationContext_;
	private UserPreferences requestPreferences_;
	private CMLocalePreference contentLocale_;
	private CMLocalePreference productLocale_;
	private boolean staticRequest_;
	private boolean createSessionAfterAuthenticate_;
	private boolean inCAMAuthenticate_;
		
	private CMStringLocale[] userContentLocales_;
	private int proxyCreationSuppressionCount_;
	private String currentUserPassportID_;

	/**
	 * Category given to every new context until setSIPFCategory replaces it.
	 */
	private final String DEFAULT_IPF_CATEGORY = "Audit.RTUsage.CM"; //$NON-NLS-1$
	
	/**
	 * Level 1 Logging Data
	 */
	private String sIPFCategory_;	
	private String sIPFOperation_;
	private String sIPFObjectType_;
	private String sIPFObjectPath_;
	private String sIPFOriginalObjectPath_; // The original object path specified via a CMObjectPath call
	/**
	 * Package-private flags, one per audit level, kept with this context. Clone copies their
	 * values.
	 */
	boolean bAuditIndicationSentFor_LEVEL1_;
	boolean bAuditIndicationSentFor_LEVEL2_;
	boolean bAuditIndicationSentFor_LEVEL3_;
	boolean bAuditIndicationSentFor_LEVEL4_;
	boolean bAuditIndicationSentFor_LEVEL5_;

	/**
	 * Created empty by the constructor, so it is non-null unless set to null later. Clones share
	 * the same list.
	 */
	private ArrayList<CMException.Parm> vLevel3Parms_;  // Array of CMException.Parm
	private ArrayList<String>vLevel3Msgs_;

	private long	nIPFTimestamp_;
	private Object vIPFPerfCounterData_;

	// Number of write locks requested & waited on
	private	long nRequestedWriteLockCount_;
	private	long nWaitedForWriteLockCount_;
	// Number of read locks requested & waited on
	private	long nRequestedReadLockCount_;
	private	long nWaitedForReadLockCount_;

    /** Request metrics collection.  */
	private Map metrics_;

	private long	nStartTime_;


	private boolean cancel;
	private long nContextId_;

	private CMBreadcrumbs breadcrumbs_;

	private boolean bThreadInfoLogged_;  // indicates if the thread info was logged for this context.

	/**
	 * The thread name is captured from the creating thread, not from whichever thread later uses
	 * this data.
	 */
	public CMExecutionContextData() {
		// Audit context and preferences start non-null. The audit context has no setter and is
		// shared by clones.
		auditContext_ = new AuditContext();
		requestPreferences_ = new UserPreferences();
		setThreadName(Thread.currentThread().getName());		
		setSIPFCategory(DEFAULT_IPF_CATEGORY);
		setVLevel3Parms(new ArrayList<CMException.Parm>());
		setVLevel3Msgs(new ArrayList<String>());
	}
	
	/**
	 * Locks are released before the store itself. A lock release failure is only logged, so the
	 * store is still released and cleared.
	 */
	protected void release() {
		if( getStore()!= null ) {
			CMStore store = getStore();
			try {
				store.getLockManager().releaseLocks();
				}
			catch( CMException ce ) {
				CMIndications.logException(ce);
			}
			store.release();
			// Clearing the store makes repeated release calls do nothing.
			setStore( null );
		}
	}

	public UserSessionCacheEntry getCurrentUserSession() {
		return currentUserSession_;
	}

	/**
	 * super.clone is shallow. Only the preferences, store and session are handled separately.
	 * Lists, metrics, breadcrumbs, arrays and the audit context stay shared with the original.
	 */
	public Object clone() {
		try {
			CMExecutionContextData e =  (CMExecutionContextData) super.clone();
			// A separate preferences copy keeps changes made through the clone from reaching the
			// original.
			e.setRequestPreferences(new UserPreferences(getRequestPreferences())); 
			// The clone starts with no store, so releasing either context never releases a store
			// the other still holds.
			e.setStore(null);
			if (getCurrentUserSession() != null) {
				// Without a session here, the clone keeps a null session too.
				e.setCurrentUserSession( (UserSessionCacheEntry)getCurrentUserSession().clone());
			}
			return e;
		}
		catch (CloneNotSupportedException cnse) {
			// This class implements Cloneable, so this branch is not reached through this class.
			return null;
		}
	}

	/**
	 * @param threadName_
	 *            the threadName_ to set
	 */
	public void setThreadName(String threadName_) {
		this.threadName_ = threadName_;
	}

	/**
	 * @return the threadName_
	 */
	public String getThreadName() {
		return threadName_;
	}

	/**
	 * @param store_
	 *            the store_ to set
	 */
	public void setStore(CMStore store_) {
		this.store_ = store_;
	}

	/**
	 * @return the store_
	 */
	public CMStore getStore() {
		return store_;
	}

	/**
	 * @param currentUserSession
	 *            the currentUserSession to set
	 */

	public void setCurrentUserSession(UserSessionCacheEntry currentUserSession) {
		currentUserSession_ = currentUserSession;
	}


	/**
	 * @param trustedCredential_
	 *            the trustedCredential_ to set
	 */
	public void setTrustedCredential(String trustedCredential_) {
		this.trustedCredential_ = trustedCredential_;
	}


	/**
	 * @return the trustedCredential_
	 */
	public String getTrustedCredential() {
		return trustedCredential_;
	}


	/**
	 * @param securityBlob_
	 *            the securityBlob_ to set
	 */
	public void setSecurityBlob(String securityBlob_) {
		this.securityBlob_ = securityBlob_;
	}


	/**
	 * @return the securityBlob_
	 */
	public String getSecurityBlob() {
		return securityBlob_;
	}


	/**
	 * @param bIBUSheader_
	 *            the BIBUSheader_ to set
	 */
	public void setBIBUSheader(String bIBUSheader_) {
		BIBUSheader_ = bIBUSheader_;
	}


	/**
	 * @return the BIBUSheader_
	 */
	public String getBIBUSheader() {
		return BIBUSheader_;
	}


	/**
	 * @param requestManager_
	 *            the requestManager_ to set
	 */
	public void setRequestManager(RequestManager requestManager_) {
		this.requestManager_ = requestManager_;
	}


	/**
	 * @return the requestManager_
	 */
	public RequestManager getRequestManager() {
		return requestManager_;
	}


	/**
	 * @param cAMAdditionalInfo_
	 *            the cAMAdditionalInfo_ to set
	 */
	public void setCAMAdditionalInfo(String cAMAdditionalInfo_) {
		CAMAdditionalInfo_ = cAMAdditionalInfo_;
	}


	/**
	 * @return the cAMAdditionalInfo_
	 */
	public String getCAMAdditionalInfo() {
		return CAMAdditionalInfo_;
	}


	/**
	 * @param cAMAdditionalInfoOld_
	 *            the cAMAdditionalInfoOld_ to set
	 */
	public void setCAMAdditionalInfoOld(String cAMAdditionalInfoOld_) {
		CAMAdditionalInfoOld_ = cAMAdditionalInfoOld_;
	}


	/**
	 * @return the cAMAdditionalInfoOld_
	 */
	public String getCAMAdditionalInfoOld() {
		return CAMAdditionalInfoOld_;
	}


	/**
	 * @param inAdditionalInfoNow
	 *            the inAdditionalInfoNow to set
	 */
	public void setInAdditionalInfoNow(boolean inAdditionalInfoNow) {
		this.inAdditionalInfoNow = inAdditionalInfoNow;
	}


	/**
	 * @return the inAdditionalInfoNow
	 */
	public boolean isInAdditionalInfoNow() {
		return inAdditionalInfoNow;
	}


	/**
	 * @param sessionContext_
	 *            the sessionContext_ to set
	 */
	public void setSessionContext(String sessionContext_) {
		this.sessionContext_ = sessionContext_;
	}


	/**
	 * @return the sessionContext_
	 */
	public String getSessionContext() {
		return sessionContext_;
	}


	/**
	 * @param trustedService_
	 *            the trustedService_ to set
	 */
	public void setTrustedService(trustedService trustedService_) {
		this.trustedService_ = trustedService_;
	}


	/**
	 * @return the trustedService_
	 */
	public trustedService getTrustedService() {
		return trustedService_;
	}


	/**
	 * @param trustedServiceId_
	 *            the trustedServiceId_ to set
	 */
	public void setTrustedServiceId(String trustedServiceId_) {
		this.trustedServiceId_ = trustedServiceId_;
	}


	/**
	 * @return the trustedServiceId_
	 */
	public String getTrustedServiceId() {
		return trustedServiceId_;
	}


	/**
	 * @param trustedValue_
	 *            the trustedValue_ to set
	 */
	public void setTrustedValue(String trustedValue_) {
		this.trustedValue_ = trustedValue_;
	}


	/**
	 * @return the trustedValue_
	 */
	public String getTrustedValue() {
		return trustedValue_;
	}


	/**
	 * @param requestContext_
	 *            the requestContext_ to set
	 */
	public void setRequestContext(String requestContext_) {
		this.requestContext_ = requestContext_;
	}


	/**
	 * @return the requestContext_
	 */
	public String getRequestContext() {
		return requestContext_;
	}


	/**
	 * @return the auditContext_
	 */
	public AuditContext getAuditContext() {
		return auditContext_;
	}

	/**
	 * @param hopCount_
	 *            the hopCount_ to set
	 */
	public void setHopCount(int hopCount_) {
		this.hopCount_ = hopCount_;
	}


	/**
	 * @return the hopCount_
	 */
	public int getHopCount() {
		return hopCount_;
	}


	/**
	 * @param stepContext_
	 *            the stepContext_ to set
	 */
	public void setStepContext(String stepContext_) {
		this.stepContext_ = stepContext_;
	}


	/**
	 * @return the stepContext_
	 */
	public String getStepContext() {
		return stepContext_;
	}


	/**
	 * @param conversationContext_
	 *            the conversationContext_ to set
	 */
	public void setConversationContext(XMLElement conversationContext_) {
		this.conversationContext_ = conversationContext_;
	}


	/**
	 * @return the conversationContext_
	 */
	public XMLElement getConversationContext() {
		return conversationContext_;
	}


	/**
	 * @param requestPreferences_
	 *            the requestPreferences_ to set
	 */
	public void setRequestPreferences(UserPreferences requestPreferences_) {
		this.requestPreferences_ = requestPreferences_;
	}


	/**
	 * @return the requestPreferences_
	 */
	public UserPreferences getRequestPreferences() {
		return requestPreferences_;
	}

	/**
	 * @param staticRequest_
	 *            the staticRequest_ to set
	 */
	public void setStaticRequest( boolean staticRequest_) {
		this.staticRequest_ = staticRequest_;
	}


	/**
	 * @return the staticRequest_
	 */
	public boolean isStaticRequest() {
		return staticRequest_;
	}
	/**
	 * @param createSessionAfterAuthenticate_
	 *            the createSessionAfterAuthenticate_ to set
	 */
	public void setCreateSessionAfterAuthenticate( boolean createSessionAfterAuthenticate_) {
		this.createSessionAfterAuthenticate_ = createSessionAfterAuthenticate_;
	}


	/**
	 * @return the createSessionAfterAuthenticate_
	 */
	public boolean isCreateSessionAfterAuthenticate() {
		return createSessionAfterAuthenticate_;
	}

	/**
	 * @param inCAMAuthenticate_
	 *            true while this context waits in a CAM Authenticate call
	 */
	public void setInCAMAuthenticate( boolean inCAMAuthenticate_) {
		this.inCAMAuthenticate_ = inCAMAuthenticate_;
	}

	/**
	 * @param userContentLocales_
	 *            the user's content locales to set
	 */
	public void setUserContentLocales(CMStringLocale[] userContentLocales_) {
		this.userContentLocales_ = userContentLocales_;
	}


	/**
	 * Returns the stored array itself; callers see and make shared changes.
	 */
	public CMStringLocale[] getUserContentLocales() {
		return userContentLocales_;
	}


	/**
	 * @param proxyCreationSuppressionCount_
	 *            the proxyCreationSuppressionCount to set
	 */
	public void setProxyCreationSuppressionCount(int proxyCreationSuppressionCount_) {
		this.proxyCreationSuppressionCount_ = proxyCreationSuppressionCount_;
	}

	/**
	 * @return the proxyCreationSuppressionCount
	 */
	public int getProxyCreationSuppressionCount() {
		return proxyCreationSuppressionCount_;
	}


	public void setCurrentUserPassportID(String currentUserPassportID) {
		this.currentUserPassportID_ = currentUserPassportID;
	}

	/**
	 * Gets the current user passport ID for the request, null if not set.
	 */
	public String getCurrentUserPassportID() {
		return currentUserPassportID_;
	}


	/**
	 * @param sIPFCategory_
	 *            the sIPFCategory to set
	 */
	public void setSIPFCategory(String sIPFCategory_) {
		this.sIPFCategory_ = sIPFCategory_;
	}

	/**
	 * @return the sIPFCategory
	 */
	public String getSIPFCategory() {
		return sIPFCategory_;
	}


	/**
	 * @param sIPFOperation_
	 *            the sIPFOperation to set
	 */
	public void setSIPFOperation(String sIPFOperation_) {
		this.sIPFOperation_ = sIPFOperation_;
	}

	/**
	 * @return the sIPFOperation
	 */
	public String getSIPFOperation() {
		return sIPFOperation_;
	}


	/**
	 * @param sIPFObjectType_
	 *            the sIPFObjectType to set
	 */
	public void setSIPFObjectType(String sIPFObjectType_) {
		this.sIPFObjectType_ = sIPFObjectType_;
	}


	/**
	 * @return the sIPFObjectType
	 */
	public String getSIPFObjectType() {
		return sIPFObjectType_;
	}


	/**
	 * @param sIPFObjectPath_
	 *            the sIPFObjectPath to set
	 */
	public void setSIPFObjectPath(String sIPFObjectPath_) {
		this.sIPFObjectPath_ = sIPFObjectPath_;
	}


	/**
	 * @return the sIPFObjectPath
	 */
	public String getSIPFObjectPath() {
		return sIPFObjectPath_;
	}

	/**
	 * @param sIPFOriginalObjectPath_
	 *            the sIPFOriginalObjectPath to set
	 */
	public void setSIPFOriginalObjectPath(String sIPFOriginalObjectPath_) {
		this.sIPFOriginalObjectPath_ = sIPFOriginalObjectPath_;
	}


	/**
	 * @return the sIPFOriginalObjectPath
	 */
	public String getSIPFOriginalObjectPath() {
		return sIPFOriginalObjectPath_;
	}

	/**
	 * @param nIPFTimestamp_
	 *            the IPFTimestamp to set
	 */
	public void setNIPFTimestamp(long nIPFTimestamp_) {
		this.nIPFTimestamp_ = nIPFTimestamp_;
	}


	/**
	 * @return the IPFTimestamp
	 */
	public long getNIPFTimestamp() {
		return nIPFTimestamp_;
	}


	/**
	 * @param vIPFPerfCounterData_
	 *            the IPFPerfCounterData to set
	 */
	public void setVIPFPerfCounterData(Object vIPFPerfCounterData_) {
		this.vIPFPerfCounterData_ = vIPFPerfCounterData_;
	}


	/**
	 * @return the IPFPerfCounterData
	 */
	public Object getVIPFPerfCounterData() {
		return vIPFPerfCounterData_;
	}

	// Number of requested write locks
	/**
	 * @param nRequestedWriteLockCount_
	 *            the nRequestedWriteLockCount to set
	 */
	public void setNRequestedWriteLockCount(long nRequestedWriteLockCount_) {
		this.nRequestedWriteLockCount_ = nRequestedWriteLockCount_;
	}

	/**
	 * @return the nRequestedWriteLockCount
	 */
	public long getNRequestedWriteLockCount() {
		return nRequestedWriteLockCount_;
	}

	// Number of write lock waits
	/**
	 * @param nWaitedForWriteLockCount_
	 *            the nWaitedForWriteLockCount to set
	 */
	public void setNWaitedForWriteLockCount(long nWaitedForWriteLockCount_) {
		this.nWaitedForWriteLockCount_ = nWaitedForWriteLockCount_;
	}

	/**
	 * @return the nWaitedForWriteLockCount
	 */
	public long getNWaitedForWriteLockCount() {
		return nWaitedForWriteLockCount_;
	}

	// Number of read locks requested
	/**
	 * @param nRequestedReadLockCount_
	 *            the nRequestedReadLockCount to set
	 */
	public void setNRequestedReadLockCount(long nRequestedReadLockCount_) {
		this.nRequestedReadLockCount_ = nRequestedReadLockCount_;
	}

	/**
	 * @return the nRequestedReadLockCount
	 */
	public long getNRequestedReadLockCount() {
		return nRequestedReadLockCount_;
	}

	// Number of read lock waits
	/**
	 * @param nWaitedForReadLockCount_
	 *            the nWaitedForReadLockCount to set
	 */
	public void setNWaitedForReadLockCount(long nWaitedForReadLockCount_) {
		this.nWaitedForReadLockCount_ = nWaitedForReadLockCount_;
	}

	/**
	 * @return the nWaitedForReadLockCount
	 */
	public long getNWaitedForReadLockCount() {
		return nWaitedForReadLockCount_;
	}

	/** 
	 * set the map for detailed metrics
	 */
	public void setMetrics(Map metrics_) {
		// Raw Map stored by reference; no copy is made.
		this.metrics_ = metrics_;
	}

	/** 
	 * get the map for detailed metrics
	 */
	public Map getMetrics() {
		return metrics_;
	}

	/**
	 * @param startTime_
	 *            the start time to set
	 */
	public void setNStartTime(long startTime_) {
		this.nStartTime_ = startTime_;
	}

	/**
	 * @return the nStartTime start time
	 */
	public long getNStartTime() {
		return nStartTime_ ;
	}


	/**
	 * @param cancel set
	 */
	public void setCancel(boolean cancel )  {
		this.cancel = cancel;
	}

	/**
	 * @return cancel
	 */
	public boolean isCancel() {
		return cancel;
	}


	/**
	 * @param contextId
	 *            the current context id to set
	 */
	public void setNContextId( long contextId ) {
		this.nContextId_ = contextId;
	}

	/**
	 * @return nContextId_ the current context id
	 */
	public long getNContextId() {
		return nContextId_;
	}


	/**
	 * @param contentLocale
	 *            the content locale preference to set
	 */
	void setContentLocale(CMLocalePreference contentLocale) {
		this.contentLocale_ = contentLocale;
	}

	/**
	 * @return the content locale preference
	 */
	CMLocalePreference getContentLocale() {
		return contentLocale_;
	}


	/**
	 * @param productLocale
	 *            the product locale preference to set
	 */
	void setProductLocale(CMLocalePreference productLocale) {
		this.productLocale_ = productLocale;
	}

	/**
	 * @return the product locale preference
	 */
	CMLocalePreference getProductLocale() {
		return productLocale_;
	}


	/**
	 * @param vLevel3Parms_
	 *            the vLevel3Parms_ to set
	 */
	void setVLevel3Parms(ArrayList<CMException.Parm> vLevel3Parms_) {
		this.vLevel3Parms_ = vLevel3Parms_;
	}


	/**
	 * @return the vLevel3Parms_
	 */
	ArrayList<CMException.Parm> getVLevel3Parms() {
		// Returns the live list, so additions through it change this context and any clone sharing
		// it.
		return vLevel3Parms_;
	}

	/**
	 * @param vLevel3Msgs_
	 *            the vLevel3Msgs_ to set
	 */
	void setVLevel3Msgs(ArrayList<String> vLevel3Msgs_) {
		this.vLevel3Msgs_ = vLevel3Msgs_;
	}


	/**
	 * @return the vLevel3Msgs_
	 */
	ArrayList<String> getVLevel3Msgs() {
		// Returns the live list, shared with clones in the same way as the level-3 parameters.
		return vLevel3Msgs_;
	}

	/**
	 * @param breadcrumbs_
	 *            the breadcrumbs_ to set
	 */
	void setBreadcrumbs(CMBreadcrumbs breadcrumbs_) {
		this.breadcrumbs_ = breadcrumbs_;
	}


	/**
	 * @return the breadcrumbs_
	 */
	CMBreadcrumbs getBreadcrumbs() {
		return breadcrumbs_;
	}

	/**
	 * @param bThreadInfoLogged_
	 *            the bThreadInfoLogged_ to set
	 */
	void setBThreadInfoLogged(boolean bThreadInfoLogged_) {
		this.bThreadInfoLogged_ = bThreadInfoLogged_;
	}


	/**
	 * @return the bThreadInfoLogged_
	 */
	boolean isBThreadInfoLogged() {
		return bThreadInfoLogged_;
	}


}
