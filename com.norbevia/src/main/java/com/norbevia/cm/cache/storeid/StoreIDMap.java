/*
 * Hash map from store ids to cache entries that chains collisions through links kept in the
 * CacheStoreId keys themselves. put pushes a key onto the head of its bucket and doubles the table
 * once the count passes size times the fill factor. get, containsKey and remove each walk a single
 * bucket, comparing by equals. Every public method is synchronized on the map, which guards the
 * shared array, mask and count.
 */
package com.norbevia.cm.cache.storeid;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.store.InternalStoreId;

public class StoreIDMap  
{
    protected	int		  size_;
    protected	int		  mask_;
    protected	int		  count_;
    private		float   fillFactor_ = 1.0f;
    protected	CacheStoreId[]	entries_;
    
    public	StoreIDMap( int size )
    {
      reset( size );
    }

    public	StoreIDMap( int size, float fillFactor )
    {
      this( size );
      
      fillFactor_ = fillFactor;
    }
    
    private void	reset( int size )
    {
      // the size is expected to be a power of 2 because the bottom
      // bits of the hash pick the bucket
      size_ = size;
      mask_ = size - 1;
      count_ = 0;
      entries_ = new CacheStoreId[ size_ ];
    }
    
    public synchronized boolean put( InternalStoreId _sID, CacheEntry entry )
    {
      CacheStoreId sID;
      
      // A CacheStoreId argument becomes the node itself, so its next link and entry are
      // overwritten; any other id is wrapped in a new node.
      if ( _sID instanceof CacheStoreId )
      {
        sID = (CacheStoreId) _sID;
      }
      else
      {
        sID = new CacheStoreId (_sID );
      }
      
      int idx = getHash(sID );
      for ( CacheStoreId e = entries_[ idx ]; e != null; e = e.getNext( ) ) 
      {
        if (e.equals( sID ) )
        {
        	// A duplicate key keeps its existing entry, and the count is left unchanged.
        	return false;
        }
      }
      
      // The count is raised before the growth check. With 16 buckets and fill factor 1.0, the 17th
      // insert gives 17 > 16 and the table doubles to 32, so the index must be recomputed under
      // the new mask.
      count_++;

      if( requiresReHash( ) )
      {
        rehash( );
        idx = getHash(sID );
      }

      // put in the front of list
      sID.setNext( entries_[ idx ] );
      entries_[ idx ] = sID;
      
      sID.setEntry( entry );

      return true;
    }
    
    private	boolean	requiresReHash( )
    {
      return ( count_ > size_ * fillFactor_ );
    }
    
    public synchronized void remove( InternalStoreId sID )
    {
      int idx = getHash(sID );
      CacheStoreId prev = null;
      for ( CacheStoreId ee = entries_[ idx ]; ee != null; ee = ee.getNext( ) ) 
      {
        if ( !sID.equals( ee ) )
        {
          prev = ee;
          continue;
        }
        
        if ( prev != null )
        {
          prev.setNext( ee.getNext( ) );
        }
        else
        {
          entries_[ idx ] = ee.getNext( );
        }
          
        count_--;
        break;
      }

    }
    
    /**
     * Returns the bucket index for the given store id.
     * @param sID the store id
     * @return the bucket index
     */
    protected int getHash(InternalStoreId sID )
    {
      return sID.hashCode( ) & mask_;
    }
    
    private void rehash( )
    {
      CacheStoreId[] entries = new CacheStoreId[ getNewSize( ) ];
      
      int old_size = size_;
      size_ = getNewSize( );
      // The mask changes before the loop so getHash places every node by the doubled size;
      // old_size still bounds the walk over the old array.
      mask_ = size_ - 1;

      for ( int i = 0; i < old_size; ++i ) 
      {
        CacheStoreId e = entries_[ i ];
        CacheStoreId n;
        for ( ; e != null; e = n ) 
        {
          n = e.getNext( );
          
          int idx = getHash( e );
          
          e.setNext( entries[idx ] );
          entries[idx ] = e;
        }
      }
      
      entries_ = entries;

    }
    
    private int getNewSize( )
    {
      return size_ << 1;
    }
    
    public synchronized CacheEntry get( InternalStoreId sID )
    {
      int idx = getHash(sID );
      
      for ( CacheStoreId e = entries_[ idx ]; e != null; e = e.getNext() ) 
      {
        if ( e.equals( sID ) )
        {
          return e.getEntry( );
        }
      }
      return null;
    }
    
    public synchronized boolean containsKey( InternalStoreId storeId )
    {
    	// A key mapped to a null entry reports false here.
    	return get( storeId ) != null;
    }
    
    public synchronized void clear( )
    {
      // Keeps the current bucket count, which may have grown.
      reset( size_ );
    }


}
