/*
 * Sets the transaction boundaries of an update request from the AdvancedSettings
 * separate-transactions flag, using the inherited beginTransaction and commitTransaction. When the
 * flag is off, one transaction spans the whole request and the per-phase methods do nothing. When
 * it is on, the request-level calls do nothing and the store update, retention rule and expiration
 * time each open and commit their own transaction.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.RequestTransactionManager;
import com.norbevia.cm.store.CMStore;

public class UpdateRequestTransactionManager extends RequestTransactionManager {

	public UpdateRequestTransactionManager(CMStore store) {
		super(store);
	}
	
	/*
	 * When separate transactions are enabled, the request-wide transaction is skipped
	 * and each phase (store update, retention rule, expiration time) uses its own transaction.
	 */
	public void beginUpdateRequest() throws CMException{
		// A begin and its matching commit must see the same flag value, or a transaction is opened
		// that no call commits.
		if (!AdvancedSettings.ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE){	
			beginTransaction();
		}
	}
	
	public void beginUpdatingStore() throws CMException{
		if (AdvancedSettings.ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE){	
			beginTransaction();
		}
	}

	public void commitUpdateRequest() throws CMException{
		if (!AdvancedSettings.ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE){	
			commitTransaction();
		}
	}

	public void commitUpdatingStore() throws CMException{
		if (AdvancedSettings.ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE){	
			commitTransaction();
		}
	}
	
	/**
	 * These overrides make the base class's retention-rule and expiration-time hooks open
	 * transactions only in separate mode; otherwise the request-wide transaction already covers
	 * those phases.
	 */
	@Override
	public void beginExecutingRetentionRule() throws CMException{
		if (AdvancedSettings.ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE){	
			beginTransaction();
		}
	}
	
	@Override
	public void beginUpdatingExpirationTime() throws CMException{
		if (AdvancedSettings.ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE){	
			beginTransaction();
		}
	}

	@Override
	public void commitExecutingRetentionRule() throws CMException{
		if (AdvancedSettings.ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE){	
			commitTransaction();
		}
	}

	@Override
	public void commitUpdatingExpirationTime() throws CMException{
		if (AdvancedSettings.ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE){	
			commitTransaction();
		}
	}
}
