/*
 * Turns three kinds of object-id source into iterables of cache entries, each skipping ids that do
 * not resolve to a valid entry in the global cache. The shared base reads one entry ahead: next
 * returns the held entry and fetches its successor, and hasNext only checks whether one is held.
 * Because iterator() returns the object itself, each returned Iterable can be walked only once.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.CMCacheJavaImpl;
import com.norbevia.cm.cache.CacheException;
import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.store.InternalStoreId;

import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

public class CacheEntryIterator {

	private static abstract class EntryIterator implements Iterable<CacheEntry>, Iterator<CacheEntry> {
		/**
		 * Runs during base construction, before subclass field initializers and constructor
		 * bodies; a null here ends iteration at once.
		 */
		private CacheEntry next = getNext();
		
		protected abstract CacheEntry getNext();

		public EntryIterator() {
			super();
		}

		@Override
		public Iterator<CacheEntry> iterator() {
			return this;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		/**
		 * Past the end this returns null rather than throwing NoSuchElementException, so loops
		 * must rely on hasNext.
		 */
		@Override
		public CacheEntry next() {
			CacheEntry result = next;
			next = getNext();
			return result;
		}

	}
	private static class IntEntryIterator extends EntryIterator {
		private int pos = 0;
		private int size;
		private int[] ids;
		
		IntEntryIterator(int[] ids, int size) {
			this.ids = ids;
			this.size = size;
			// the superclass prefetched before these fields were set; fetch again
			next();
		}

		@Override
		protected CacheEntry getNext() {
			while (pos < size) {
				int objid = this.ids[pos];
				// pos advances before the validity check, so an invalid id or a CacheException is
				// skipped and the loop goes on; e.g. ids {4, 9, 7} with size 3 and 9 invalid yield
				// the entries for 4 then 7. Only the first size ids are read.
				++pos;
				try {
					if (CMCacheJavaImpl.gblCache.isObjectValid(objid)) {
						return CMCacheJavaImpl.gblCache.getObjectWithId(objid);
					}
				} catch (CacheException e) {
				}

			}
			return null;
		}

	}
	public static Iterable<CacheEntry> create(Collection<InternalStoreId> objects) {
		Iterator<InternalStoreId> it = objects.iterator();
		return new EntryIterator() {
			@Override
			protected CacheEntry getNext() {
				while (it.hasNext()) {
					InternalStoreId id = it.next();
					// A null lookup result is skipped rather than returned, since null would end
					// the iteration.
					CacheEntry entry = CMCacheJavaImpl.gblCache.getObjectWithStoreId(id);
					if (entry != null) {
						return entry;
					}
				}
				return null;
			}
		};
	}

	public static Iterable<CacheEntry> create(QueryObjectID_List query) {
		ListIterator<QueryObjectID_List_Object> it = query.begin();
		return new EntryIterator() {
			@Override
			protected CacheEntry getNext() {
				while (it.hasNext()) {
					QueryObjectID_List_Object obj = it.next();
					CacheEntry entry = obj.getCacheEntry();
					if (CMCacheJavaImpl.gblCache.isObjectValid(entry)) {
						return entry;
					}
				}
				return null;
			}
		};
	}

	public static Iterable<CacheEntry> create(int[] cmids, int size) {
		return new IntEntryIterator(cmids, size);
	}
}
