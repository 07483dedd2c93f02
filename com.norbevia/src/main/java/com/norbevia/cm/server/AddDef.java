/*
 * Holds the definition of an object being added: public descriptive fields plus a private map from
 * property to value. addUnique rejects a property already in the map and records whether any added
 * property other than the search path is cached. Entry is a cursor over the map that can replace
 * values and remove entries during a walk. names() and values() both walk the same HashMap, so
 * their positions line up when the map is not changed between the two calls.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMBuildVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddDef {

	public String name;
	public CMObjectClass objectClass;
	public ArrayList<CMProperty> updateAllDescendantNames;
	public ArrayList<TriggerDef> triggerDefs;
	public CMStoreXPath searchPath;
	public CMLocalizedStringArray localizedName;
	public boolean hasAttachments = false;
	public boolean hasIDBasedReferences = false;
	public boolean isImport;
	public XMLElement objectCompleteXML = null;
	public AddDef updateAddDef = null;
	public String version = null;
	public int detailId = 0;
	public String storeID = null;
	public CMBuildVersion buildVersion = null;
	public List<CMProperty> canBeSetByAdminOrTrustedProps = null;
	public String tenantIDStr = null;

	/**
	 * Cursor made by firstEntry and placed on the first entry. next() advances and returns the
	 * same object, or returns null at the end while staying on the last entry.
	 */
	public static class Entry {
		private Map.Entry<CMProperty, Object> entry_;
		private Iterator<Map.Entry<CMProperty, Object>> it_;

		private Entry(Iterator<Map.Entry<CMProperty, Object>> it) {
			it_ = it;
			entry_ = it.next();
		}

		/**
		 * Removes the current entry through the iterator; a second remove before next throws
		 * IllegalStateException.
		 */
		public void remove() {
			it_.remove();
		}

		public Entry next() {
			if (it_.hasNext()) {
				entry_ = it_.next();
				return this;
			}
			return null;
		}

		public CMProperty getProperty() {
			return entry_.getKey();
		}

		public Object getValue() {
			return entry_.getValue();
		}

		/**
		 * Writes through to the map and returns the previous value.
		 */
		public Object setValue(Object value) {
			return entry_.setValue(value);
		}

	}

	private HashMap<CMProperty, Object> props = new HashMap<>();
	/**
	 * Sticky: once an added property is cached, it stays true.
	 */
	private boolean isUpdatingCacheProperty;
	public boolean isDataSetOutput;

	public ArrayList<Object> values() {
		ArrayList<Object> list = new ArrayList<>(props.size());
		Iterator<Map.Entry<CMProperty, Object>> it = props.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<CMProperty, Object> entry = it.next();
			list.add(entry.getValue());
		}

		return list;
	}

	public ArrayList<CMProperty> names() {
		ArrayList<CMProperty> list = new ArrayList<>(props.size());
		Iterator<Map.Entry<CMProperty, Object>> it = props.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<CMProperty, Object> entry = it.next();
			list.add(entry.getKey());
		}

		return list;
	}

	public Object get(CMProperty prop) {
		return props.get(prop);
	}

	/**
	 * Unlike addUnique, put overwrites silently and leaves the cache flag unchanged.
	 */
	public Object put(CMProperty prop, Object value) {
		return props.put(prop, value);
	}

	public void addUnique(CMProperty prop, Object value) throws CMException {
		if (props.containsKey(prop)) {
			throw new CMException("cmDuplicateProperty", new CMException.Parm("Property", prop.getName()));
		}

		// The search path never sets the cache flag, whatever its isCached value.
		if (prop != CMProperty.SEARCHPATH) {
			setUpdatingCacheProperty(prop.isCached());
		}

		props.put(prop, value);
	}

	public Object remove(CMProperty prop) {
		return props.remove(prop);
	}

	public boolean contains(CMProperty prop) {
		return props.containsKey(prop);
	}

	public int size() {
		return props.size();
	}

	/**
	 * Returns null for an empty map, so callers need not create an iterator.
	 */
	public Entry firstEntry() {
		Iterator<Map.Entry<CMProperty, Object>> it = props.entrySet().iterator();
		if (it.hasNext()) {
			return new Entry(it);
		} else {
			return null;
		}
	}

	public void addTriggerDef(TriggerDef triggerDef) {
		if (triggerDefs == null) {
			triggerDefs = new ArrayList<>();
		}

		triggerDefs.add(triggerDef);
	}

	public boolean hasName() {
		return (name != null) || (localizedName != null);
	}

	public boolean isUpdatingCacheProperty() {
		return this.isUpdatingCacheProperty;
	}

	/**
	 * OR-accumulation: adding a cached property, then an uncached one, leaves the flag true.
	 */
	private void setUpdatingCacheProperty(boolean b) {
		isUpdatingCacheProperty = isUpdatingCacheProperty || b;
	}

	public boolean isUpdatingRetentionRules() {
		return contains(CMProperty.RETENTIONS);
	}

}
