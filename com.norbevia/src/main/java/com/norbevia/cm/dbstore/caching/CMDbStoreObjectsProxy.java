/*
 * Forwards each CMDbStoreObjects call it defines unchanged to a wrapped result set, so subclasses
 * override only the calls they change, such as next or getValue, and inherit the rest. The wrapped
 * source holds all cursor state: the current object's IDs, path, version and permissions all come
 * from the row that source is positioned on.
 */
package com.norbevia.cm.dbstore.caching;

import com.norbevia.cm.dbstore.CMDbStoreObjects;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;

import java.util.List;
import java.util.Map;

public abstract class CMDbStoreObjectsProxy implements CMDbStoreObjects {
	/**
	 * Protected so subclasses can step the wrapped results directly. Calling source.next()
	 * bypasses any next() override, while a subclass's super calls reach the forwarding methods
	 * here.
	 */
	protected CMDbStoreObjects source;
	
	/**
	 * The source is stored as given and not checked here, so a null source fails on the first
	 * forwarded call.
	 */
	public CMDbStoreObjectsProxy(CMDbStoreObjects source) {
		this.source = source;
	}
	@Override
	public int delete(boolean clearInvalidReferences) throws CMException {
		return source.delete(clearInvalidReferences);
	}

	@Override
	public int delete2(boolean clearInvalidReferences,
			Integer maxObjsInTransaction) throws CMException {
		// The batch limit is passed through as given, including null.
		return source.delete2(clearInvalidReferences, maxObjsInTransaction);
	}

	@Override
	public void update(List<CMProperty> toUpdate, List<Object> values, Map<String, Object> additionalParameters) throws CMException {
		source.update(toUpdate, values, additionalParameters);
	}

	@Override
	public CMStoreQueryResults move(int parent_objid, String sNewFileName) throws CMException {
		return source.move(parent_objid, sNewFileName);
	}

	@Override
	public boolean next() throws CMException {
		// Subclasses that filter or cache rows override this. The position it leaves in source is
		// what every getter here reads.
		return source.next();
	}

	@Override
	public Object getValue(ICMProperty internalMultilingualProperty)
			throws CMException {
		return source.getValue(internalMultilingualProperty);
	}

	@Override
	public Object getValue(int index) throws CMException {
		// The two getValue overloads forward separately. A subclass that serves values by property
		// must therefore also override this index form, as both cache proxies do by mapping the
		// index through their requested properties.
		return source.getValue(index);
	}

	@Override
	public boolean wasAcquired() {
		return source.wasAcquired();
	}

	@Override
	public int getObjectID() {
		return source.getObjectID();
	}

	@Override
	public int[] getObjectIDs() {
		return source.getObjectIDs();
	}

	@Override
	public boolean hasChildren() {
		return source.hasChildren();
	}

	@Override
	public String getPath() {
		return source.getPath();
	}

	@Override
	public String getSearchPath() {
		return source.getSearchPath();
	}

	@Override
	public InternalStoreId getInternalStoreID() {
		// Both cache proxies key their maps by this ID, read after next() has moved source.
		return source.getInternalStoreID();
	}

	@Override
	public String getStoreID() {
		return source.getStoreID();
	}

	@Override
	public String getParentSearchPath() {
		return source.getParentSearchPath();
	}

	@Override
	public int getParentObjectID() {
		return source.getParentObjectID();
	}

	@Override
	public String getSecurityReference() {
		return source.getSecurityReference();
	}

	@Override
	public String getName() {
		return source.getName();
	}

	@Override
	public void exclude() {
		source.exclude();
	}

	@Override
	public void reset() {
		source.reset();
	}

	@Override
	public void release() {
		source.release();
	}

	@Override
	public void rewind() throws CMException {
		source.rewind();
	}

	@Override
	public CMCacheQueryInstance getQuery() {
		return source.getQuery();
	}

	@Override
	public CMCacheQueryInstance getQuery(boolean returnCachedQuery) {
		return source.getQuery(returnCachedQuery);
	}

	@Override
	public CMObjectClass getObjectClass() {
		return source.getObjectClass();
	}

	@Override
	public boolean hasPermission(String op) {
		return source.hasPermission(op);
	}

	@Override
	public boolean hasExternalProperty(CMProperty aProperty) {
		return source.hasExternalProperty(aProperty);
	}

	@Override
	public int getState() {
		return source.getState();
	}

	@Override
	public void setIsMembershipQuery() {
		source.setIsMembershipQuery();
	}

	@Override
	public int getDefaultOutput(int[] supportedOutputFormats)
			throws CMException {
		return source.getDefaultOutput(supportedOutputFormats);
	}

	@Override
	public CMStore getStore() {
		return source.getStore();
	}

	@Override
	public void setIsCAMInternal(boolean camInternal) {
		source.setIsCAMInternal(camInternal);
	}
	@Override
	public int getTenantID() {
		return source.getTenantID();
	}
	@Override
	public int getVersion() {
		// CacheWriterProxy compares this value with cached versions, so it must describe the row
		// that source is currently on.
		return source.getVersion();
	}
}
