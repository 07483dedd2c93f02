/*
 * Maps the string values of one named enumeration to integer ids and back. The main constructor
 * reads each sub-definition's value, id, optional isDeprecated flag and, when hasUniqueBitField is
 * set, a bitIndex. It keeps each value both in a hash map keyed by its string and in an array
 * indexed by id minus the smallest id. A second constructor merges several enumerations into one,
 * rejecting overlapping id ranges and repeated value strings. A protected constructor together
 * with addValue builds an enumeration one value at a time.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Internal storage class for enum definitions.
 * A mapping of enum value strings to integers is kept for each enum.
 */
public class CMDbEnumeration
{
    public CMDbEnumeration(CMDbPropertyDef enumDef)
    {
        name_ = enumDef.getAttribute("name");
        // getAttribute must return an empty string for a missing attribute, because the name check
        // below calls length() on the result.
        if (name_.length() == 0) {
            throw new IllegalStateException("Missing enumeration name");
        }
        
        String useBits = enumDef.getAttribute("hasUniqueBitField");
        boolean hasUniqueBitField = CMXMLUtils.isBooleanAttrTrue(useBits);

        // create an empty set of bit indexes if needed
        HashSet<String> uniqueBitIndex = null;
        // The set of used bit indexes exists only for enumerations that declare hasUniqueBitField.
        if(hasUniqueBitField) {
        	uniqueBitIndex = new HashSet<String>();
        }

        Iterator<CMDbPropertyDef> it = enumDef.getSubpropertyIterator();
        ArrayList<EnumValue> items = new ArrayList<EnumValue>();
        int min = Integer.MAX_VALUE; // min value of enum ids
        int max = Integer.MIN_VALUE; // max value of enum ids
        
        while (it.hasNext()) {
            CMDbPropertyDef item = it.next();
            String name = item.getAttribute("value");
            String sid = item.getAttribute("id");
            String sDeprecated = item.getAttribute("isDeprecated");

            if (name.length() == 0 || sid.length() == 0) {
                throw new IllegalStateException("Invalid enumeration definition: " + name_);
            }

            // A non-numeric id makes parseInt throw NumberFormatException, which aborts
            // construction.
            int id = Integer.parseInt(sid);
            boolean isDeprecated = CMXMLUtils.isBooleanAttrTrue(sDeprecated);

            int bitIndex = BIT_UNSET;
            if(hasUniqueBitField) {
            	// initialize bitfield for this enum value 
            	String sBit = item.getAttribute("bitIndex");
            	bitIndex = Integer.parseInt(sBit);
            	// maxBitIndex_ is raised to at least this bit before validation, so in
            	// validateBitField only a negative index fails the range test. Deprecated values
            	// still raise the maximum but skip the uniqueness check.
            	maxBitIndex_ = bitIndex > maxBitIndex_ ? bitIndex : maxBitIndex_;
            	if(!isDeprecated) {
            		validateBitField(uniqueBitIndex, sBit, name);
            	}
            }

            EnumValue value = new EnumValue(name, id, isDeprecated, bitIndex);
            items.add(value);

            if (min > id) {
                min = id;
            }
            if (max < id) {
                max = id;
            }
        }
        
        // Create a hashtable and an array of the items for quick access.
        // - The hashtable will be indexed by the string form
        // - The array will be indexed by the integer form
        // Use enough buckets to keep the load factor below 0.75

        idOffset_ = min;
        // Example: 6 items give an initial capacity of (6*4+1)/3 = 8.
        valuesMap_ = new HashMap<String, EnumValue>((items.size() * 4 + 1) / 3);
        max -= min - 1; // min = 23, max = 27 --> uses 5 slots: 23, 24, 25, 26, 27
        valuesArray_ = new EnumValue[max];

        Iterator<EnumValue> itemsIt = items.iterator();
        while (itemsIt.hasNext()) {
            EnumValue value = itemsIt.next();
            valuesMap_.put(value.value_, value);
            // Ids missing from the range leave null slots in the array, which getValue and
            // getTypeName then report as null.
            valuesArray_[value.id_ - idOffset_] = value;
        }
    }
    
    private void validateBitField(HashSet<String> uniqueBitIndex, String sBit, String name) throws IllegalStateException
    {
    	// Uniqueness is checked on the attribute text, so two spellings of the same number count
    	// as different indexes.
    	if(uniqueBitIndex.contains(sBit)) {
    		String errorMsg = "The bitIndex " + sBit + " for enum " + name + " is already in use.";
    		throw new IllegalStateException(errorMsg);
    	} else {
    		int bit = Integer.parseInt(sBit);
    		if(bit < 0 || bit > maxBitIndex_) {
    			String errorMsg = "The bitIndex " + sBit + " for enum " + name + " exceeds the max bitIndex value of " + Integer.toString(maxBitIndex_);
    			throw new IllegalStateException(errorMsg);
    		} else {
    			uniqueBitIndex.add(sBit);
    		}
    	}
    }

    /**
     * Example: e1 holding ids 1..3 (offset 1, end 4) and e2 holding ids 4..6 (offset 4, end 7) do
     * not overlap, because 4 < 4 is false; the merged array then has offset 1 and length 7 - 1 =
     * 6.
     */
    public CMDbEnumeration(ArrayList<?> enums)
    {
        name_ = "unnamed";

        int size = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (int i = 0; i < enums.size(); i++) {
            CMDbEnumeration e1 = (CMDbEnumeration)enums.get(i);
            size += e1.valuesMap_.size();
            if (min > e1.idOffset_) {
                min = e1.idOffset_;
            }
            // max is an exclusive end, one past the last slot, which is why the array length below
            // is max - min with no +1.
            if (max < (e1.idOffset_ + e1.valuesArray_.length)) {
                max = e1.idOffset_ + e1.valuesArray_.length;
            }

            // detect overlapping ranges
            for (int j = i + 1; j < enums.size(); j++) {
                CMDbEnumeration e2 = (CMDbEnumeration)enums.get(j);
                int e1_end = e1.idOffset_ + e1.valuesArray_.length; //ending position of e1's array rep
                int e2_end = e2.idOffset_ + e2.valuesArray_.length; //ending position of e2's array rep
                
                // the ranges overlap if e2 starts before e1 ends and e2 ends after e1 begins
                if (e2.idOffset_ < e1_end && e2_end > e1.idOffset_) {
					throw new IllegalStateException("Enumerations " +
							e1.name_ + " and " + e2.name_ +
							" have overlapping id ranges.");
                }
            }
        }

        idOffset_ = min;
        valuesMap_ = new HashMap<String, EnumValue>((size * 4 + 1) / 3);
        valuesArray_ = new EnumValue[max - min];

        for (int i = 0; i < enums.size(); i++) {
            CMDbEnumeration e1 = (CMDbEnumeration)enums.get(i);
            for (int j = 0; j < e1.valuesArray_.length; j++) {
                EnumValue value = e1.valuesArray_[j];
                // array slots may be empty if the original enumerations didn't have
                // consecutive ids
                if (value != null) {
                    if (valuesMap_.put(value.value_, value) != null) {
                        throw new IllegalStateException("Duplicate enumeration value: " + value.value_);
                    }
                    // The merged enumeration reuses the original EnumValue objects, so getTypeName
                    // still reports each value's original enumeration name rather than "unnamed".
                    valuesArray_[value.id_ - idOffset_] = value;
                }
            }
        }
    }

    public int getID(String name)
    {
        EnumValue value = valuesMap_.get(name);
        // An unknown value string returns -1.
        return (value == null) ? -1 : value.id_;
    }

    public String getValue(int id)
    {
        // Example: with idOffset_ 23, getValue(25) reads slot 2. An id outside the stored range
        // throws ArrayIndexOutOfBoundsException; a gap inside the range returns null.
        id -= idOffset_;

        EnumValue value = valuesArray_[id];
        return (value == null) ? null : value.value_;
    }
    
    public int getBitIndex(String name)
    {
    	EnumValue value = valuesMap_.get(name);
    	// An unknown value, or one from an enumeration without bit fields, returns BIT_UNSET (-1).
    	return (value == null) ? BIT_UNSET : value.bitIndex_;
    }

    public String getTypeName(int id)
    {
        id -= idOffset_;
        EnumValue value = valuesArray_[id];
        return (value == null) ? null : value.getTypeName();
    }

    public String getTypeName(String name)
    {
        EnumValue value = valuesMap_.get(name);
        return (value == null) ? null : value.getTypeName();
    }
 
    public String getName()
    {
        return name_;
    }
    
    public int getMaxBitIndex()
    {
    	return maxBitIndex_;
    }

    public ArrayList<String> getAllSupportedEnumValues()
    {
        ArrayList<String> ret = new ArrayList<String>();
        // Deprecated values are left out, and the order follows the HashMap, so it is unspecified.
        Iterator<EnumValue> it = valuesMap_.values().iterator();
        while( it.hasNext() )
        {
            EnumValue v = it.next();
            if( !v.isDeprecated_ )
                ret.add( v.value_ );
        }
        return ret;
    }
    
    protected CMDbEnumeration(String name)
    {
        name_ = name;
        valuesMap_ = new HashMap<String, EnumValue>();
        valuesArray_ = new EnumValue[0];
    }

    /**
     * Each value is appended at the next array slot while idOffset_ stays 0, so getValue(id) finds
     * it only when values are added in id order starting at 0. A repeated enumName silently
     * replaces the earlier map entry.
     */
    protected void addValue(String enumName, int value, int bitIndex)
    {
        EnumValue enumValue = new EnumValue(enumName, value, false, bitIndex);
        valuesMap_.put(enumName, enumValue);
        EnumValue[] oldValuesArray = valuesArray_;
        valuesArray_ = new EnumValue[oldValuesArray.length + 1];
        System.arraycopy(oldValuesArray, 0, valuesArray_, 0, oldValuesArray.length);
        valuesArray_[valuesArray_.length - 1] = enumValue;
    }
    
    protected void setMaxBitIndex(int index)
    {
       maxBitIndex_ = index;
    }

    /**
     * As a non-static inner class, each value stays tied to the enumeration instance that created
     * it.
     */
    private final class EnumValue
    {
        private EnumValue(String value, int id, boolean isDeprecated, int bitIndex)
        {
            value_ = value;
            id_ = id;
            isDeprecated_ = isDeprecated;
            bitIndex_ = bitIndex;
        }
        
        private String getTypeName()
        {
            // This returns name_ from the enumeration that created the value, not from the one
            // being queried.
            return name_;
        }
        
        private final String value_;
        private final int    id_;
        private final boolean isDeprecated_;
        private final int    bitIndex_;
    }

    private String name_;
    private int idOffset_;
    private HashMap<String, EnumValue> valuesMap_;
    private EnumValue[] valuesArray_;
    // bitIndex values
    private final int BIT_UNSET = -1;
    private int maxBitIndex_ = BIT_UNSET;
   
}
