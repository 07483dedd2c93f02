/*
 * Records which properties a transaction changed, together with compact forms of their new values,
 * so that the in-memory cache can be brought up to date once the transaction ends. The constructor
 * walks the property and value lists in parallel and sets an "updated" flag plus a value field for
 * each property it recognises. commit() then applies every flagged change to each object ID, and
 * it updates tenant IDs last, parents before children. rollback() only releases the store ID
 * reserved for the first object ID; the cache is otherwise left untouched.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.collections.IntSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction action that applies the recorded property changes to the cache
 * when the transaction is committed.
 */
public class CMDbStoreTAUpdateCache implements CMDbStoreTransactionAction {

	/**
	 * Values stored for the disabled state: UNCHANGED when no value was given, SET when the value
	 * parses as true, and CLEARED otherwise.
	 */
	static final int UNCHANGED =0;
	static final int SET=1;
	static final int CLEARED=2;

	/**
	 * properties and values are index-aligned, so values.get(i) belongs to properties.get(i); a
	 * null properties list records nothing. Each property is handled by the first branch that
	 * matches it, so the attachment check hides any later branch from a property that
	 * canBeAttachment() accepts.
	 */
	public CMDbStoreTAUpdateCache(CMDbStore store, int[] shortcutObjectIDs, List<CMProperty> properties, List<Object> values,
			String storeId) {
		store_=store;
		objectIDs_ = shortcutObjectIDs;
		storeID_=storeId;
		if (properties != null) {
			for (int i=0; i<properties.size(); i++) {
				CMProperty prop = properties.get(i);
				if (prop == CMProperty.NAME) {
					// The full localized name array takes precedence in commit() over a default
					// name recorded from DEFAULTNAME.
					names_ = (CMDbStoreLocalizedStringArray)values.get(i);
					continue;
				}
				if (prop == CMProperty.DEFAULTNAME) {
					name_ = (String)values.get(i);
					continue;
				}
				if (prop == CMProperty.POLICIES) {
					// A null value means the policies were removed, so the cache is told the
					// object has none.
					hasPolicies_ = (values.get(i) != null);
					policyUpdated_ = true;
					continue;
				}
				if (prop == CMProperty.USERCAPABILITYPOLICIES) {
					UCPoliciesUpdated_ = true;
					hasUCPolicies_ = (values.get(i) != null);
					continue;
				}
				if (prop.canBeAttachment()) {
					if (attachPropsUpdated_ == null) {
						attachPropsUpdated_ = new ArrayList<>();
					}
					attachPropsUpdated_.add(prop);
					continue;
				}
				if (prop == CMProperty.RECIPIENTSEMAIL) {
					hasRecipientsEMailUpdated_ = true;
					if (values.get(i) != null){
						hasRecipientsEMail_ = true;
					}
					continue;
				}
				if (prop == CMProperty.RECIPIENTS) {
					hasRecipientsUpdated_ = true;
					if (values.get(i) != null) {
						hasRecipients_ = true;
					}
					continue;
				}
				if (prop == CMProperty.DISABLED) {
					// If parsing throws, the exception is swallowed and disabledUpdated_ stays
					// false, so commit() leaves the disabled state as it is.
					try {
						if (values.get(i) == null) {
							disabled_ = UNCHANGED;
						}
						else {
							if (CMXMLUtils.parseBooleanAttribute((String)values.get(i))) {
								disabled_ = SET;
							}
							else {
								disabled_ = CLEARED;
							}
						}
						disabledUpdated_=true;
					} catch (CMException e) {
					}
					continue;
				}
				// All quick-lookup properties share one id/value pair, so the last one in the list
				// wins; a null value keeps whatever cachedPropertyValue_ already held.
				if (propertyIsCached(prop)){
					if (values.get(i) != null){
						cachedPropertyValue_ = values.get(i).toString();
					}
					setCachedProperty(prop);
					cachedPropertyUpdated_ = true;
					continue;
				}
				if (prop == CMProperty.CREDENTIALNAMESPACES){
					credentialNamespaceUpdated_ = true;
					if (values.get(i) != null){
						credentialNamespaceSet_ = true;						
					}
					continue;
				}
				
				if (prop == CMProperty.LOCALE){
					localeUpdated_ = true;
					Object propValue = values.get(i);
					if (propValue != null) {
						CMDbStoreStringLocale locale = null;
						// The value may already be a locale object; anything else is looked up by
						// its string form.
						if (propValue.getClass() != CMDbStoreStringLocale.class) {
							locale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(propValue.toString());
						} else {
							locale = (CMDbStoreStringLocale)propValue;
						}
						locale_ = locale;
					}
					continue;
				}
				
				if (prop == CMProperty.FORMAT){
					try {
						formatUpdated_ = true;
						Object propValue = values.get(i);
						// The property's own serializer turns the value into a Short; a null
						// result or a serializer failure records 255.
						Short sValue = (Short)((CMDbProperty)prop).getDataSerializer().serialize(propValue);
						
						if (sValue != null) {						
							format_ = (int)sValue;
						} else {						
							format_ = 255;
						}
					} catch (CMException ex) {
						format_ = 255;
					}
					continue;
				}
				if (prop == CMProperty.MESSAGE){
					messageUpdated_ = true;
					hasMessage_ = (values.get(i) != null);					
					continue;
				}
				if (prop == CMProperty.DEPLOYEDOBJECTUSAGE) {
					deployedObjectUsageUpdated_ = true;
					try {
						Object propValue = values.get(i);
						// Same conversion as for FORMAT, except that null or failure records 0.
						Short sValue = (Short)((CMDbProperty)prop).getDataSerializer().serialize(propValue);
				
						if (sValue != null) {						
							deployedObjectUsage_ = (int)sValue;
						} else {						
							deployedObjectUsage_ = 0;
						}
					} catch (CMException ex) {
						deployedObjectUsage_ = 0;
					}
					continue;
				}
				if (prop == CMProperty.OWNER) {
					ownerUpdated_ = true;
					continue;
				}
				if (prop == CMProperty.TENANTID) {
					tenantIDUpdated_=true;
					TenantRegistry registry = store.getTenantRegistry();
					Object rawValue = values.get(i);
					String value = rawValue!=null ? rawValue.toString() : null;
					try {
						// The lookup never creates a tenant (false); an unknown tenant is logged
						// and the flag is cleared, so commit() skips the tenant update entirely.
						tenantID_ = registry.getTenantIdIntFromString(value, false);
					} catch (CMException ex) {
						CMIndications.logException(ex);
						tenantIDUpdated_ = false;
					}
					continue;
				}
			}
		}
	}

	/**
	 * Maps the four quick-lookup properties to the id used by CMCacheUpdateCachedProperty; any
	 * other property leaves cachedProperty_ unchanged.
	 */
	private void setCachedProperty(Object prop) {
		if (prop == CMProperty.EVENTID) {
			cachedProperty_ = 15;
		}else if(prop == CMProperty.TASKID ) {
			cachedProperty_ = 14;
		}else if(prop == CMProperty.DISPATCHERPATH ) {
			cachedProperty_ = 5;
		}else if(prop == CMProperty.DOCUMENTID ) {
			cachedProperty_ = 16;
		}		
	}

	/**
	 * Anything that is not a CMProperty is never treated as quick-lookup.
	 */
	private boolean propertyIsCached(Object prop) {
		if (prop instanceof CMProperty) {
			return ((CMProperty)prop).isQuickLookupProperty();
		} else {		
			return false;
		}
	}

	/**
	 * Applies every recorded change to each object ID in turn; nothing happens when objectIDs_ is
	 * null.
	 */
	public void commit() {
		CMCache cache = store_.getCache();
		if (objectIDs_ != null){
			List<String> names=null;
			List<Integer> locales=null;
			// The name and locale lists are built once and reused for every object ID.
			if (names_ != null) {
				names = new ArrayList<>(names_.getSize());
				locales = new ArrayList<>(names_.getSize());
				int nameCount = names_.getSize();
				for (int nameIdx=0; nameIdx != nameCount; nameIdx++) {
					CMDbStoreLocalizedString str = (CMDbStoreLocalizedString)names_.get(nameIdx);
					names.add(str.getValue());
					locales.add(new Integer(str.getLocaleIDForCache()));
				}
			}

			if (storeID_ != null){
				// The store ID is attached only to the first object ID, matching the release in
				// rollback().
				cache.CMCacheUpdateStoreId(objectIDs_[0], storeID_);
			}
			for (int i=0; i< objectIDs_.length; i++){
				try {
					if (names_ != null) {
						cache.CMCacheSetAllNames(objectIDs_[i], names, locales);
					} else if (name_ != null) {
						/* only the default name is updated, in the locale it already has in the cache */
						int[] searchLocales;
						// If the search locales cannot be obtained, the search falls back to {0};
						// a negative result means no default name was found, and the update is
						// skipped.
						try {
							searchLocales = CMDbStoreCacheUtil.getCacheSearchLocales();
						} catch (CMException ex) {
							searchLocales = new int[]{0};
						}
						int defaultNameLocaleId = cache.CMCacheGetDefaultNameLocale(objectIDs_[i], searchLocales);
						if (defaultNameLocaleId >= 0) {							
							CMDbStoreStringLocale locale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale((short)defaultNameLocaleId);
							CMDbStoreLocalizedString str = new CMDbStoreLocalizedString(locale, name_, false, true);
							cache.CMCacheUpdateStringProperty(objectIDs_[i],0,str.getValue(),str.getLocaleIDForCache());
						}
					}
					if (policyUpdated_){
						cache.CMCacheUpdateBooleanProperty(objectIDs_[i],4,hasPolicies_);
						// Dropping the policy cache entry makes the next policy read reload it.
						CMDbStoreFactory.policyCache_.remove(new Integer(objectIDs_[i]));
					}
					if (UCPoliciesUpdated_) {
						CMUserCapabilityPoliciesHandler.policyUpdated(new Integer(objectIDs_[i]), !hasUCPolicies_);
					}
					if (disabledUpdated_) {
						cache.CMCacheUpdateIntProperty(objectIDs_[i],6,disabled_);
					}
					if (attachPropsUpdated_ != null){
						for (int j=0; j<attachPropsUpdated_.size(); j++){
							CMProperty prop = attachPropsUpdated_.get(j);
							// Removes the temp-file cache entry of each changed attachment
							// property for this object.
							CMDbStoreFactory.tempfileCache_.remove(CMDbStoreFactory.tempfileCache_.getNewTempFileCacheKey(objectIDs_[i], prop));
						}
					}
					if (hasRecipientsEMailUpdated_){
						cache.CMCacheUpdateBooleanProperty(objectIDs_[i], 16, hasRecipientsEMail_);
					} 
					if (hasRecipientsUpdated_){
						cache.CMCacheUpdateBooleanProperty(objectIDs_[i], 15, hasRecipients_);
					} 
					if (cachedPropertyUpdated_) {
						cache.CMCacheUpdateCachedProperty(objectIDs_[i], cachedProperty_, cachedPropertyValue_);
					}
					
					if (credentialNamespaceUpdated_){
						cache.CMCacheUpdateBooleanProperty(objectIDs_[i], 9, credentialNamespaceSet_);
					} 
					
					if (formatUpdated_){
						cache.CMCacheUpdateIntProperty(objectIDs_[i], 12, format_);
					} 
					
					if (localeUpdated_){
						int locale = 0;
						if (locale_ != null) {
							CMDbStoreStringLocale mappedLocale = (CMDbStoreStringLocale) locale_.getMappedLocale();
							// own locale in the low 16 bits, mapped locale in the high 16 bits
							locale = locale_.getInternalID() | ((mappedLocale != null ? mappedLocale.getInternalID() : (short) 0) << 16);
						}
						// Example: own internal ID 3 and mapped ID 7 give 3 | (7 << 16) = 458755;
						// a null locale_ stores 0.
						cache.CMCacheUpdateIntProperty(objectIDs_[i], 11, locale);
					}
					
					if (messageUpdated_){
						cache.CMCacheUpdateBooleanProperty(objectIDs_[i], 13, hasMessage_);
					}
					
					if (deployedObjectUsageUpdated_){
						cache.CMCacheUpdateIntProperty(objectIDs_[i], 14, deployedObjectUsage_);
					}

					if (ownerUpdated_) {
						cache.CMCacheUpdateIntProperty(objectIDs_[i], 17, -2);
					}
					
					// The parent format is pushed only when the setting is on, recipients were
					// given in this transaction and the format changed as well.
					if (AdvancedSettings.LAZYOUTPUTFORMATHTMLFIX && hasRecipients_) {
						if (formatUpdated_) {
							cache.CMCacheUpdateParentFormat(objectIDs_[i], format_);
					    }
				    }

				} catch (CMCacheException e) { // catch issues with updating properties in cache to bubble up here and be logged.
					// A cache failure is logged and the loop moves on to the next object; changes
					// already written for this object stay in place.
					CMException cmex = new CMException(e,"cmErrUpdateCache");
					CMIndications.logException(cmex);
				}
			}
			// Tenant IDs are written after all other updates, in one pass over the whole ID set.
			if(tenantIDUpdated_) {
				try {
					updateTenantIDs(cache);
				} catch (CMCacheException e) {
					CMException cmex = new CMException(e,"cmErrUpdateCache");
					CMIndications.logException(cmex);
				}
			}
		}
	}

	/**
	 * Duplicate IDs collapse in the set, so each object is written at most once.
	 */
	private void updateTenantIDs(CMCache cache) throws CMCacheException {
		IntSet set = new IntSet(objectIDs_.length);
		for(int cmid : objectIDs_) {
			set.add(cmid);
		}
		IntSet.Iterator it = set.iterator();
		while(it.hasNext()) {
			int cmid = it.next();
			updateTenantIDRecursively(cache, set, cmid);
		}
	}

	/**
	 * Reads the parent ID from int property 5, and if the parent is also pending, updates it
	 * first. Each written ID is removed from the set, so later visits skip it. Example: with {B,
	 * A} and A the parent of B, visiting B writes A, removes it, then writes B.
	 */
	private void updateTenantIDRecursively(CMCache cache, IntSet set, int cmid) throws CMCacheException {
		// parents contained in the set are updated before their children
		int pcmid = cache.CMCacheGetIntegerProperty(cmid, 5);
		if(set.contains(pcmid)) {
			updateTenantIDRecursively(cache, set, pcmid);
		}
		cache.CMCacheUpdateIntProperty(cmid, 18, tenantID_);
		set.remove(cmid);
	}

	/**
	 * Only the store ID reservation needs undoing, because the cache changes are made only in
	 * commit().
	 */
	public void rollback() {
		CMCache cache = store_.getCache();
		if (storeID_ != null){
			cache.CMCacheReleaseStoreId(objectIDs_[0], storeID_);
		}
	}

	/**
	 * Stays -1 unless setCachedProperty matched one of its four properties.
	 */
	int cachedProperty_ = -1;
	boolean cachedPropertyUpdated_;
	CMDbStoreLocalizedStringArray names_;
	String name_;
	String cachedPropertyValue_;
	boolean hasPolicies_;
	boolean policyUpdated_;
	boolean UCPoliciesUpdated_;
	boolean hasUCPolicies_;
	int disabled_;
	boolean disabledUpdated_;
	List<CMProperty> attachPropsUpdated_;
	boolean credentialNamespaceUpdated_;
	boolean credentialNamespaceSet_;
	boolean formatUpdated_;
	int format_;
	boolean localeUpdated_;
	CMDbStoreStringLocale locale_;
	boolean messageUpdated_;
	boolean hasMessage_;
	boolean deployedObjectUsageUpdated_;
	int deployedObjectUsage_;
	/** 
	 * hasRecipients_ is set to true if a value is given for the recipients.
	 * If the property is updated then hasRecipientsUpdated_ is set to true.
	 */
	boolean hasRecipientsUpdated_;
	boolean hasRecipients_;
	/** 
	 * hasRecipientsEMail_ is set to true if a value is given for the recipients e-mail;
	 * it can only get set to true and is never set back to false here.
	 * If the property is updated then hasRecipientsEMailUpdated_ is set to true.
	 */
	boolean hasRecipientsEMailUpdated_;
	boolean hasRecipientsEMail_;
	/** 
	 * Indicates the owner was changed
	 */
	boolean ownerUpdated_;
	String storeID_;
	/** indicates the tenantID was changed */
	boolean tenantIDUpdated_;
	/** the new integer tenantID */
	int tenantID_;
	int [] objectIDs_;
	CMDbStore store_;
}
