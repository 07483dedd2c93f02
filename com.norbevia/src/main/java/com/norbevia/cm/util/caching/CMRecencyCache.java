package com.norbevia.cm.util.caching;

/**
 * Cache entry recency tracking cache; keeps track of items based on recency of access such that when adding an item
 * and there is a scarcity of space then the least recently used item can be evicted from the cache to make room.
 */
public class CMRecencyCache<K, V>
      extends AbstractCMCache<K, V>
{
   /**
    * Most recently used end of the doubly linked list; null only when the list is empty, in which
    * case m_tail is null too.
    */
   private RecencyEntry m_head;

   /**
    * Least recently used end, offered first for eviction; equals m_head when the list holds one
    * entry.
    */
   private RecencyEntry m_tail;

   public class RecencyEntry
         extends CMCacheEntry
   {
      public long hitCount;

      public RecencyEntry previous;
      public RecencyEntry next;

      public RecencyEntry(K key,
                          V value)
      {
         super( key,
                value );
      }
   }

   /**
    * Constructor of sized cache object.
    * 
    * @param cacheName Name of cache
    * @param entryScale Scale used to size entries
    * @param maxEntries Maximum number of entries
    * @param maxBytes Maximum size in bytes
    */
   public CMRecencyCache(String cacheName,
                         CMCacheEntryScale entryScale,
                         int maxEntries,
                         long maxBytes)
   {
      super( cacheName,
             entryScale,
             maxEntries,
             maxBytes );
   }

   @Override
   protected CMCacheEntry newEntry(K key,
                                   V value)
   {
      return new RecencyEntry( key,
                               value );
   }

   @Override
   protected synchronized void touchEntry(CMCacheEntry oldEntryObj)
   {
      // Moves a hit entry to the head so it becomes the last candidate for eviction.
      RecencyEntry oldEntry = (RecencyEntry) oldEntryObj;
      
      // unlink the old entry and re-link it up to the start of the list
      unlink( oldEntry );
      insertAtHead( oldEntry );
   }

   @Override
   protected synchronized void addEntry(CMCacheEntry newEntryObj)
   {
      RecencyEntry newEntry = (RecencyEntry) newEntryObj;
      
      insertAtHead( newEntry );
   }

   @Override
   protected synchronized void keyRebound(CMCacheEntry oldEntryObj)
   {
      RecencyEntry oldEntry = (RecencyEntry) oldEntryObj;
      
      // unlink the old entry and re-link it up to the start of the list
      unlink( oldEntry );
      insertAtHead( oldEntry );
   }

   @Override
   protected CMCacheEntry getNextEntryForEviction()
   {
      // Not synchronized, so this reads the tail without holding the lock; returns null when the
      // cache is empty.
      return m_tail;
   }

   @Override
   protected synchronized void removeEntry(CMCacheEntry oldEntryObj)
   {
      RecencyEntry oldEntry = (RecencyEntry) oldEntryObj;
      
      // unlink the old entry
      unlink( oldEntry );
   }

   /**
    * Works for head, tail, middle and sole entries; links are cleared so a later insertAtHead
    * starts from a detached entry.
    */
   protected synchronized void unlink(RecencyEntry entry)
   {
      RecencyEntry prevEntry = entry.previous;
      RecencyEntry nextEntry = entry.next;

      // With no predecessor the entry can only be the head, so the head moves to its successor.
      if (prevEntry != null)
      {
         prevEntry.next = nextEntry;
         entry.previous = null;
      }
      else if (m_head == entry)
      {
         m_head = nextEntry;
      }
      
      // With no successor the entry can only be the tail, so the tail moves to its predecessor.
      if (nextEntry != null)
      {
         nextEntry.previous = prevEntry;
         entry.next = null;
      }
      else if (m_tail == entry)
      {
         m_tail = prevEntry;
      }
   }

   /**
    * Expects a detached entry; its previous link is assumed null and is not reset here.
    */
   protected synchronized void insertAtHead(RecencyEntry entry)
   {
      if (m_head != null)
      {
         m_head.previous = entry;
         entry.next = m_head;
      }
      else
      {
         // First entry in an empty list is both head and tail.
         m_tail = entry;
      }

      m_head = entry;
   }

   @Override
   synchronized public void clear()
   {
      super.clear();
      
      // Links are dropped only after the superclass has cleared its own state.
      m_head = null;
      m_tail = null;
   }

   public synchronized String dumpInOrder()
   {
      StringBuffer buf = new StringBuffer( );
      for (RecencyEntry iter = m_head; iter != null; iter = iter.next)
      {
         buf.append( iter.key.toString() ).append( "->" ).append( iter.value.toString() );
         
         if (iter.next != null)
         {
            buf.append( ", " );
         }
      }
      
      return buf.toString();
   }
}
