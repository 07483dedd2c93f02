package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.MutableReference;
import com.norbevia.cm.cache.PolicyCacheEntry;
import com.norbevia.cm.cache.entry.CacheEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * An list of object IDs being operated on by the query engine. Currently
 * implemented by ArrayList. The most notable difference between QueryObjectID_List
 * and the plain List interface is the QueryObjectID_List is designed specifically
 * for operations to improve performance of the query engine. Changes to the list
 * are expected to occur under certain circumstances and the list is gauranteed to
 * be under the control of the query engine classes. These classes is NOT designed
 * to handle operations from the outside world. The query engine expects the list
 * to be operated on by one thread at a time.
 * Due to the fact that the QueryObjectId_List object will be interacting with the cache
 * code and outside code does not care about this interaction, the object is only
 * ever exposed to the cache code.
 */
public class QueryObjectID_List
{
    /**
     * Orders by object ID through QueryObjectID_List_Object.compareTo, so entries sharing an ID
     * end up next to each other and sort() can drop them in one pass.
     */
    private void q_sort()
    {
        Collections.sort(list_);
    }

    // TO DO:  enhance the QueryObjectID_List to hold the acquired PolicyCacheEntry objects
    // without having to create QueryObjectID_List_Object objects

    protected static final QueryObjectID_List EMPTY = new QueryObjectID_List() {
        // The shared EMPTY list is backed by Collections.emptyList(), so add() on it throws
        // UnsupportedOperationException; it can only be read.
        @Override
        protected List<QueryObjectID_List_Object> allocate() {
            return Collections.emptyList();
        }
    };

    /**
     * Subclasses override this to pick the backing list; the constructor calls it before any
     * subclass field initializers have run.
     */
    protected List<QueryObjectID_List_Object> allocate() {
        return new ArrayList<QueryObjectID_List_Object>();
    }

    /**
     * Initializes a newly created QueryObjectID_List
     */
    public QueryObjectID_List()
    {
        // allocate() is virtual, so EMPTY gets its immutable list here rather than an ArrayList.
        list_ = allocate();
        atLeastOneHasPolicies_ = false;
        atLeastOneIsBurstOutput_ = false;
    }

    /**
     * Get the list iterator associated with this list
     * @return ListIterator
     */
    public ListIterator<QueryObjectID_List_Object> begin()
    {
        return list_.listIterator();
    }

    /**
     * Updates the contents of the current list with a copy of the list 'list', ensuring that
     * filters are applied.
     * @param query The query on which to operate
     * @param list The list which should be copied.
     * @param step The step which should be filtered with
     * @param policyRef The policy reference
     */
    public void moveList(CacheQuery query, final QueryObjectID_List list, final QueryPathStep step,
        final MutableReference policyRef)
    {
        // Copy the list from source to current, applying the filter where needed.
        for (int i = 0; i < list.size(); ++i)
        {
            // Every source entry is passed through the step filter; a null step copies all of
            // them.
            final CacheEntry entry = list.entryAt(i);
            if ((null == step) || (step.TestCacheEntry(entry.getObjectId(), query, entry,
                policyRef, false)) == true)
            {
                // Each kept object is cloned, so setting a policy on this list later leaves the
                // source list's objects untouched.
                QueryObjectID_List_Object object = (QueryObjectID_List_Object) list.objectAt(i).clone();
                list_.add(object);
            }
        }

        // Finally, if the other list has policies, then we must make sure we record
        // this in this list.
        if (list.atLeastOneHasPolicies_)
        {
            // The flags are only ever raised here, never cleared, so they may stay set even when
            // the filter dropped every entry that caused them.
            atLeastOneHasPolicies_ = true;
        }
        if (list.atLeastOneIsBurstOutput_)
        {
            atLeastOneIsBurstOutput_ = true;
        }
    }

    /**
    * Add an entry to the end of the list. If a CacheEntry is not associated with an
     * existing policy then the policy object will be null.
     * @param entry The entry to insert into the list
     */
    public void add(CacheEntry entry)
    {
        add(entry, (PolicyCacheEntry)null);
    }
    /**
    * Add an entry and an associated inherited policy to the end of the list.
     * @param entry The entry which should be added to the list.
     * @param policy The policy associated with this entry.
     */
    public void add(CacheEntry entry, PolicyCacheEntry policy)
    {
        // A null policy leaves the new object's inherited policy null, because setPolicy ignores
        // null.
        QueryObjectID_List_Object newObject = new QueryObjectID_List_Object(entry);
        newObject.setPolicy(policy);
        // The following is used to optimize and avoid looking for policies later on down
        // the line in the call stack.
        if (null != entry)
        {
            // These flags let later stages skip policy and recipient checks when no entry needs
            // them.
            if (entry.getHasSecurity())
            {
                atLeastOneHasPolicies_ = true;
            }
            if (entry.getHasRecipients() || entry.getHasRecipientsEmail())
            {
                atLeastOneIsBurstOutput_ = true;
            }
        }
        else
        {
            // With a null entry nothing can be inspected, so both flags are set to force the
            // slower checks later.
            atLeastOneHasPolicies_ = true;
            atLeastOneIsBurstOutput_ = true;
        }
        list_.add(newObject);
    }
    
    /**
     * Sorts the list and removes duplicate entries.
     */
    public void sort()
    {
       // We must sort according to the ID values,
        // not according to the pointers 

        // First, sort
        q_sort();
        
        // Now some list specific code that will strip out non-unique entries
        for (int i = 1; i < list_.size(); i++)
        {
            // After the sort, duplicates sit next to each other, so comparing each entry with the
            // one before it is enough. For example, IDs 3,3,5 become 3,5.
            int current = entryAt(i).getObjectId();
            int previous = entryAt(i - 1).getObjectId();
            if (current == previous)
            {
                // Stepping i back after the remove makes the next pass compare the entry that
                // shifted into this slot, so runs of three or more equal IDs are all removed.
                list_.remove(i--);
            }
        }
    }

    /**
     * The number of entries in the list.
     * @return The size of the list.
     */
    public int size()
    {
        return list_.size();
    }

    /**
     * @param index The index of the object
     * @return The QueryObjectID_List_Object at the specified index.
     */
    public QueryObjectID_List_Object objectAt(int index)
    {
        return get(index);
    }

    /**
     * @param index An index into the array
     * @return The entry at index, throws if index is out of range.
     */
    public CacheEntry entryAt(int index)
    {
        CacheEntry entry;
        // The check only rejects index > size; index == size and negative indexes fall through to
        // list_.get, which throws IndexOutOfBoundsException instead.
        if (index > list_.size())
        {
            throw new IllegalStateException("The object ID list does not contain a value at that position");
        }
        QueryObjectID_List_Object object = get(index);
        entry = object.getCacheEntry();
        return entry;
    }
    
    /**
     * Indicates whether the list contains the specified entry
     * @param entry An entry
     * @return True if the entry is in the list, false otherwise.
     */
    public boolean contains(CacheEntry entry)
    {
        for (QueryObjectID_List_Object object : list_)
        {
            // This compares by reference, so a different CacheEntry instance with the same object
            // ID does not count as a match.
            if ((null != object) && (entry == object.getCacheEntry()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get the acquired policy associated with this entry
     * @param index Index of the acquisition you wish to check
     * @return The policy (if one exists), if one is not associated with this index, returns null
     *
     */
    public PolicyCacheEntry acquiredPolicyAt(int index)
    {
        QueryObjectID_List_Object object = get(index);
        return object.getInheritedPolicy();
    }
    
    /**
     * Updates (or sets) the acquired policy for this index
     * @param index The index of the entry/policy you wish to update.
     * @param policy The new acquired policy for this index. A null policy leaves the
     * current policy unchanged.
     */
    public void setAcquiredPolicyAt(int index, PolicyCacheEntry policy)
    {
        QueryObjectID_List_Object object = get(index);
        // A null policy is ignored by setPolicy, so this cannot clear an existing acquired policy.
        object.setPolicy(policy);
    }

    /**
     * @param index
     * @return The QueryObjectID_List_Object at index
     */
    protected QueryObjectID_List_Object get(int index)
    {
        return list_.get(index);
    }

    private List<QueryObjectID_List_Object> list_;
    
    /**
     * This value is set when entries are added to indicate whether or not there are any entries
     * associated with a policy.
     */
    private boolean atLeastOneHasPolicies_ ;

    /**
     * This value is set when entries are added to indicate whether or not there are any entries
     * associated with recipients.
     */
    private boolean atLeastOneIsBurstOutput_;
    
    /**
     * Clears the ListObjectID_List
     */
    public void empty()
    {
        // Only the entries are cleared; the policy and burst flags keep their values.
        list_.clear();
    }

    /**
     * Returns the object IDs of the elements in the QueryObjectID_List.
     * @return An array of object ids, based on the list of objects in the QueryObjectID_List
     */
    public ArrayList<Integer> getObjectIdArray()
    {
        ArrayList<Integer> objectIdArray = new ArrayList<Integer>(list_.size());

        for (int i = 0; i < list_.size(); ++i)
        {
            QueryObjectID_List_Object object = get(i);
            // This throws NullPointerException if the list holds an object created from a null
            // entry.
            objectIdArray.add(object.getCacheEntry().getObjectId());
        }

        return objectIdArray;
    }

    /**
     * Returns the object type (class) of each element in the QueryObjectID_List.
     * @return An array of class ids, based on the list of objects in the QueryObjectID_List
     */
    public ArrayList<Integer> getClassTypeArray()
    {
        ArrayList<Integer> classTypeArray = new ArrayList<Integer>(list_.size());

        for (int i = 0; i < list_.size(); ++i)
        {
            QueryObjectID_List_Object object = get(i);
            classTypeArray.add(object.getCacheEntry().getType());
        }

        return classTypeArray;
    }

    /**
     * Determines the distinct object types (classes) for each element in the QueryObjectID_List
     * and returns a collection to hold the class IDs.
     * @return A collection of unique class ids, based on the list of objects in the QueryObjectID_List
     */
    public Collection<Integer> getDistinctClassTypeArray()
    {
        Set<Integer> classTypes = new HashSet<Integer>();

        // Setup our initial set of values (duplicates are ignored).
        classTypes.addAll(getClassTypeArray());

        return classTypes;
    }

    /**
     * Simple method to determine the number of distinct classes as represented
     * by our array of class types/objects.
     * @return The number of distinct classes in our list of object IDs (and class types).
     */
    public int numDistinctClasses()
    {
        return getDistinctClassTypeArray().size();
    }

    /**
     * This function returns a number that indicates some selection information collected by the QueryObjectID_List
     * when elements were added.
     * Currently supports:
     * QU_OBJLIST_CONTAINS_OBJECTS_WITH_SECURITY      0x01
     * QU_OBJLIST_CONTAINS_OBJECTS_WITH_RECIPIENTS    0x02
     * @return Returns an int, reflecting the entries added so far.
     */
    public int getSelectionInfo()
    {
        // Bit 0x01 means at least one entry has security and bit 0x02 means at least one has
        // recipients. For example, both flags set gives 3.
        int status = 0x00;

        if (atLeastOneHasPolicies_)
        {
            status |= 0x01;
        }
        if (atLeastOneIsBurstOutput_)
        {
            status |= 0x02;
        }

        return status;
    }

    /**
     * Given an index, remove that element from the list and returns it.
     * Note that subsequent objects are shifted left... index stays same, but items are now
     * one element smaller.
     * @param index Index of item to remove
     * @return Element at the index position.
     */
    public QueryObjectID_List_Object remove(int index)
    {
        return list_.remove(index);
    }

    public int[] toObjectIdArray() {
        int[] iarray = new int[list_.size()];
        int i = 0;
        for (Iterator<QueryObjectID_List_Object> iter = list_.iterator(); iter.hasNext();) {
            QueryObjectID_List_Object obj = iter.next();
            iarray[i] = obj.getCacheEntry().getObjectId();
            i++;
        }
        return iarray;
    }

    /**
     * Both bounds are inclusive. Removing at obj_first repeatedly works because later items shift
     * left; for example, (2,4) removes three items that started at indexes 2, 3 and 4.
     */
    public void trimObjects(int obj_first, int obj_last) {
        int numToRemove = obj_last - obj_first + 1;
        for (int i=0; i < numToRemove; i++) {
            remove(obj_first);
        }
    }

    /**
     * Copy all objects from the given list to this list
     * @param otherList The list of objects to be added to this list
     */
    public void addAll(QueryObjectID_List otherList)
    {
        for (QueryObjectID_List_Object object : otherList.list_)
        {
            // This goes through add() rather than copying objects, so the policy and burst flags
            // are recomputed from each entry.
            add(object.getCacheEntry(), object.getInheritedPolicy());
        }
    }

}
