package com.norbevia.cm.cache.entry;

import com.norbevia.cm.cache.CacheException;
import com.norbevia.cm.cache.CachedProperty;
import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.cache.InvalidTenantContainmentException;
import com.norbevia.cm.cache.MLEntry;
import com.norbevia.cm.cache.MLProp;
import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.IntBitField;
import com.norbevia.cm.util.csv.CSVWriter;

import java.util.List;

/**
 * Base cache entry: one int of packed flags, a cached lookup property and multilingual names.
 * Equality and hashing use only objectId, so two entries with the same id are equal whatever else
 * differs.
 */
public abstract class AbstractCacheEntry implements CacheEntry
{	
	private int objectId = -1;

	protected final ICache cache;
		
	/**
	 * The cached property value for this entry. This will be the CAMID for security objects, the eventID for history objects, taskID
	 * for items in the schedule class, and so on.
	 */
	private String cachedProperty;
	
	/**
	 * The multi-lingual properties for this object
	 */
	protected MLProp mlStrings;
	
	/**
	 * The objects storeID
	 */
	private InternalStoreId storeId2;
	
	private int owner = -2;
	private int tenantId = 0;
	private int versionNumber = 1;
	private short type;
	/**
	 * Holds every flag below in one int. Read and write it only through the Bits objects so
	 * neighbouring fields are left untouched.
	 */
	private int bits; // packed flags, laid out by the IntBitField below
	
	/**
	 * The layout is shared by all entries. Fields are allocated in declaration order, so
	 * reordering or resizing one moves every later field and changes how the hex flags column in
	 * dump() reads.
	 */
	private static final IntBitField intBitField = new IntBitField();

	/**
	 * Stored unchecked by setOutputFormat, so only values 0-255 fit here.
	 */
	private static final IntBitField.Bits outputBits = intBitField.allocateBits(8); // 8 bits (0-255)
	private static final IntBitField.Bits deployBits = intBitField.allocateBits(2); // 2 bits (0-3)
	/**
	 * Encodes a tri-state Boolean: 0 is null (unset), 1 is TRUE and 2 is FALSE. Value 3 is never
	 * written and reads back as null.
	 */
	private static final IntBitField.Bits disabledBits = intBitField.allocateBits(2); // 2 bits (0-2)
	private static final IntBitField.Bits hasRecipients = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasRecipientsEmail = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasSecurity = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits inNorbeviaNS = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasExID = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasCredNamespace = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasExclusiveLock = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasMessage = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasChildMutex = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasChildWithPolicy = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasBurstChildren = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits hasBurstChildrenOnly = intBitField.allocateBits(1); // 1 bit (true/false)
	private static final IntBitField.Bits firstChildHasMaxName = intBitField.allocateBits(1); // 1 bit (true/false)

	/**
	 * Reserves the remaining bits. The widths add up to 8+2+2+13+5 = 30 bits of the int.
	 */
	private static final IntBitField.Bits unusedBit31 = intBitField.allocateBits( 5 ); //  (0-31) 
	
	/**
	 * Constructor requiring an objectId parameter to be passed in. Subclasses
	 * are responsible for assigning id's (if required). If the object is a
	 * non-container object having no children then id assignment is only
	 * required if having an object id is required (e.g. at the very least having
	 * an object id will allow debugging).
	 * 
	 * @param objectId Object ID
	 */
	public AbstractCacheEntry(int tenantId, ICache cache, String name, int locale, int objectId, int _type)
	{
		this.cache = cache;
		this.objectId = objectId;
		this.tenantId = tenantId;
		
		if (name != null)
		{
			addToMLNameProp(name, locale);
		}

		setType(_type);

		setFirstChildHasMaxName(true);
	}
	
	/**
	 * Stores the given token as the cached property and marks the object as
	 * belonging to the Norbevia namespace.
	 * 
	 * @param tenantId not used
	 * @param token the value stored as the cached property
	 */
	public void addInternalSecurityReference(int tenantId, String token)
	{
		// Once the ExID flag is set the cached property must not be replaced. The same check
		// guards addSecurityReference.
		if (getHasExID()) // invalid,shouldn't be called with a CAMID already had been assigned
		{
			throw new CacheException("CacheEntry::addInternalSecurityReference", 
					"Illegal call to addInternalSecurityReference. Object already has a CAMID.");
		}

		setCachedPropertyValue(token);
		
		if (!getInNorbeviaNS())
			setInNorbeviaNS(true);
	}

	/**
	 * Needs a parent: getParent() is called unconditionally, so calling this on an entry without a
	 * parent fails.
	 */
	public void addName(String name, int locale)
	{
		addToMLNameProp(name, locale);
		getParent().notifyChildNameChange(this);
	}

	/**
	 * Helper fn for creating the MLProp's
	 * @param name
	 * @param locale
	 */
	protected void addToMLNameProp(String name, int locale)
	{
		// The MLProp is created lazily, so entries built without a name carry no name storage.
		if (null == mlStrings) mlStrings = new MLProp();
		mlStrings.add(name, locale);
	}
	
	/**
	 * Method addSecurityReference
	 * @param tenantId the ID placed into the external token
	 * @param cAMIdOfAccount the CAMID to turn into an external token
	 */
	public void addSecurityReference(int tenantId, String cAMIdOfAccount)
	{
		if (getHasExID()) // invalid, shouldn't be called with a CAMID already had been assigned
		{
			throw new CacheException("CacheEntry::addSecurityReference", 
					"Illegal call to addSecurityReference. Object already has a CAMID.");
		}

		// Turn the CAM ID into an external token of the form "::{id}:{rest of the CAMID}".
		// Start at the 3rd character in the CAMID and walk through looking for the next ":".
		int pos = 2;
		// Scans from index 2 for the next ':'. Example: tenant 7 and "CAMID:abc:xyz" give
		// "::7:xyz". If no ':' is found, pos equals the length and the suffix is empty. A CAMID
		// shorter than 2 characters makes substring throw.
		while (pos < cAMIdOfAccount.length() && cAMIdOfAccount.charAt(pos) != ':')
			pos++;
		if (pos < cAMIdOfAccount.length())
			pos++;	// skip over the ":"
		
		String clientToken = "::" + String.valueOf(tenantId) + ":" + cAMIdOfAccount.substring(pos);
		
		setCachedPropertyValue(clientToken);
	}

	public void freeNames()
	{
		if (null != mlStrings)
			mlStrings.clear();

	}


	/**
	 * Throws NullPointerException when no names exist, because getDefaultNameStringEntry returns
	 * null in that case.
	 */
	public int getDefaultNameLocale(int[] localePrefListParm)
	{
		MLEntry n = getDefaultNameStringEntry(localePrefListParm);
		return n.getLocaleCode();
	}

	protected MLEntry getDefaultNameStringEntry(int[] localePrefListParm)
	{
		if (null != mlStrings)
			return mlStrings.getDefaultEntry(localePrefListParm);
		return null;
	}


	public String getExactName(int localeCode)
	{
		return (null != mlStrings) ? mlStrings.get(localeCode) : null;
	}


	public int getLocale()
	{
		// If the object is a string based object then return its localeCode,
		// otherwise return 0.
		return 0x00;
	}


	public MLProp getMLProp()
	{
		return mlStrings;
	}


	public String getName(int[] localePrefListParm)
	{
		MLEntry n = getDefaultNameStringEntry(localePrefListParm);
		return (null == n) ? null : n.getValue();
	}

	public boolean hasName(String parm)
	{
		if (null != mlStrings)
			return mlStrings.containsValue(parm);
		return false;
	}


	public void setLocale(int locale)
	{
	}



	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasBurstChildren()
	 */
	public boolean getHasBurstChildren()
	{
		return hasBurstChildren.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasBurstChildren(boolean)
	 */
	public void setHasBurstChildren(boolean set)
	{
		bits = hasBurstChildren.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasBurstChildrenOnly()
	 */
	public boolean getHasBurstChildrenOnly()
	{
		return hasBurstChildrenOnly.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasBurstChildrenOnly(boolean)
	 */
	public void setHasBurstChildrenOnly(boolean set)
	{
		bits = hasBurstChildrenOnly.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasChildWithPolicy()
	 */
	public boolean getHasChildWithPolicy()
	{
		return hasChildWithPolicy.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasChildWithPolicy(boolean)
	 */
	public void setHasChildWithPolicy(boolean set)
	{
		bits = hasChildWithPolicy.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasChildMutex()
	 */
	public boolean getHasChildMutex()
	{
		return hasChildMutex.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasChildMutex(boolean)
	 */
	public void setHasChildMutex(boolean set)
	{
		bits = hasChildMutex.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasCredNamespace()
	 */
	public boolean getHasCredNamespace()
	{
		return hasCredNamespace.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasCredNamespace(boolean)
	 */
	public void setHasCredNamespace(boolean set)
	{
		bits = hasCredNamespace.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasExclusiveLock()
	 */
	public boolean getHasExclusiveLock()
	{
		return hasExclusiveLock.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasExclusiveLock(boolean)
	 */
	public void setHasExclusiveLock(boolean set)
	{
		bits = hasExclusiveLock.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasExID()
	 */
	public boolean getHasExID()
	{
		return hasExID.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasExID(boolean)
	 */
	public void setHasExID(boolean set)
	{
		bits = hasExID.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasMessage()
	 */
	public boolean getHasMessage()
	{
		return hasMessage.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasMessage(boolean)
	 */
	public void setHasMessage(boolean set)
	{
		bits = hasMessage.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasRecipients()
	 */
	public boolean getHasRecipients()
	{
		return hasRecipients.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasRecipients(boolean)
	 */
	public void setHasRecipients(boolean set)
	{
		bits = hasRecipients.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasRecipientsEmail()
	 */
	public boolean getHasRecipientsEmail()
	{
		return hasRecipientsEmail.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasRecipientsEmail(boolean)
	 */
	public void setHasRecipientsEmail(boolean set)
	{
		bits = hasRecipientsEmail.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getHasSecurity()
	 */
	public boolean getHasSecurity()
	{
		return hasSecurity.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setHasSecurity(boolean)
	 */
	public void setHasSecurity(boolean set)
	{
		bits = hasSecurity.setBits(this.bits, set);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getInNorbeviaNS()
	 */
	public boolean getInNorbeviaNS()
	{
		return inNorbeviaNS.isSet(this.bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setInNorbeviaNS(boolean)
	 */
	public void setInNorbeviaNS(boolean set)
	{
		bits = inNorbeviaNS.setBits(this.bits, set);
	}


	/* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getIsLast()
	 */
	public boolean getIsLast()
	{
		// Compared by objectId via equals, so it is true whenever the last entry recorded for this
		// parent and type has the same id.
		return equals(getCache().getLastEntryCache().getLastEntry(getParent(), getType()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getObjectId()
	 */
	public int getObjectId()
	{
		return objectId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getOwner()
	 */
	public int getOwner()
	{
		return owner;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getSharedAllDescendantsLocksCount()
	 */
	public int getSharedAllDescendantsLocksCount()
	{
		return cache.getLockCounts().getSharedAllDescendantsLocksCount(objectId);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getSharedExclusiveDescendantLocksCount()
	 */
	public int getSharedExclusiveDescendantLocksCount()
	{
		return cache.getLockCounts().getSharedExclusiveDescendantLocksCount(objectId);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getSharedLocksCount()
	 */
	public int getSharedLocksCount()
	{
		return cache.getLockCounts().getSharedLocksCount(objectId);
	}

	public InternalStoreId getStoreId2()
	{
		return storeId2;
	}

	public void setMLProp(MLProp mlp)
	{
		mlStrings = mlp;
	}

	public void setOwner(int oid)
	{
		owner = oid;
	}

	public void setStoreId2(InternalStoreId storeId2)
	{
		this.storeId2  = storeId2;
	}

	/**
	 * Method getType
	 * @return the class ID of this entry
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * This is private as it is called from one of two places
	 * 
	 * @param type
	 */
	private void setType(int type) {
		
		// type is stored as a short to save space, so only 0..Short.MAX_VALUE is accepted.
		if(type >= 0 && type <= Short.MAX_VALUE)
			this.type = (short)type;
		else
			throw new IllegalArgumentException("type: " + type + " is greater than capacity of the maximum value for a short");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getOutputFormat()
	 */
	public int getOutputFormat()
	{
		return outputBits.getBits(bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setOutputFormat(int)
	 */
	public void setOutputFormat(int format)
	{
		bits = outputBits.setBits(bits, format);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getDeploymentObjectUsage()
	 */
	public int getDeploymentObjectUsage()
	{
		return deployBits.getBits(bits);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setDeploymentObjectUsage(int)
	 */
	public void setDeploymentObjectUsage(int usage)
	{
		// Checked here because deployBits is only 2 bits wide; a wider value would spill into
		// neighbouring fields.
		if (usage < 0 || usage > 3)
			throw new IllegalArgumentException("deploymentObjectUsage exceeds the maximum (3): " + usage);
		bits = deployBits.setBits(bits, usage);
	}

	public void setDisabled(Boolean disabled)
	{
		int value;
		if(null == disabled)	value = CMCache.DISABLEDVALUE_INHERITED;
		else if(disabled) 	value = CMCache.DISABLEDVALUE_TRUE;
		else			 	value = CMCache.DISABLEDVALUE_FALSE;

		bits = disabledBits.setBits(bits, value);
	}

	public Boolean getDisabled()
	{
		Boolean retVal = null;
		if(disabledBits.getBits(bits) == CMCache.DISABLEDVALUE_TRUE)
			retVal = Boolean.TRUE;
		else if(disabledBits.getBits(bits) == CMCache.DISABLEDVALUE_FALSE)
			retVal = Boolean.FALSE;

		return retVal;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setSharedAllDescendantsLocksCount(int)
	 */
	public void setSharedAllDescendantsLocksCount(int count)
	{
		cache.getLockCounts().setSharedAllDescendantsLocksCount(objectId, count);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setSharedExclusiveDescendantLocksCount(int)
	 */
	public void setSharedExclusiveDescendantLocksCount(int count)
	{
		cache.getLockCounts().setSharedExclusiveDescendantLocksCount(objectId, count);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#setSharedLocksCount(int)
	 */
	public void setSharedLocksCount(int count)
	{
		cache.getLockCounts().setSharedLocksCount(objectId, count);
	}

	public void setObjectId(int id)
	{
		// The cache is told the old id after the field changes, so it can re-key its index.
		// hashCode changes with the id, so this entry must not stay in hash-based collections
		// while the id changes.
		int oldId = objectId;
		objectId = id;
		cache.changeEntryId(oldId, this);
	}


    public boolean equals(Object obj)
    {
    	if (this == obj)
    	{
    		return true;
    	}

    	if (obj instanceof AbstractCacheEntry)
    	{
    		return (objectId == ((AbstractCacheEntry)obj).objectId);
    	}

    	return false;
    }
    
    public int hashCode()
    {
    	return objectId;
    }
    
    public String getClassName()
    {
    	return cache.getClassName(getType());
    }
    
    /**
     * We split the ExtID bit into two to indicate whether or not an external object is part of the norbevia namespace.
     * This is because if it is part of the norbevia namespace then its parent object should get an ExID entry!
     * 
     * @return true if the object has a CAMID or is in the Norbevia namespace and false if not. 
     */
    public boolean isSecurityObject()
    {
    	return (getHasExID() || getInNorbeviaNS());
    }
    
    /**
     *  @return Returns true if the object is an external security object.
     */
    public boolean isExternalSecurityObject()
    {
    	return (getHasExID() && !getInNorbeviaNS());
    }
 
    /**
     * @return True if this is the root object. In this application, since the
     *         root object will be the first object encountered in the database,
     *         then the root object is identified simple as the object with
     *         object identifier 0. This may change - may not.
     */
    public boolean isRoot()
    {
    	return (objectId == 0);
    }
    
    /**
     * @return Returns the cachedProperty.
     */
    protected String getCachedPropertyValue()
    {
    	return cachedProperty;
    }

    /**
     * @param property 
     * @param value
     */
    private String setCachedPropertyValue(CachedProperty property, String value)
    {
    	// The quick-lookup index is updated before the field, using the property type derived from
    	// the current type.
    	cache.setQuickLookupValue(property, value, this);
		this.cachedProperty = value;
		return value;
    }

    /**
     * @param value
     */
    public void setCachedPropertyValue(String value)
    {
    	CachedProperty cp = getCachedProperty();
    	setCachedPropertyValue(cp, value);
    }

    /**
     * @return true if the CachedProperty is case sensitive
     */
    public boolean isCachedPropertyCaseSensitive()
    {
		int ID = getCachedPropertyID(getType());
		
		// 9 is the CAMID id from getCachedPropertyID. Only CAMIDs compare case-sensitively; every
		// other cached property matches ignoring case.
		if(ID == CMCache.QPPREDICATE_ID) // CAMID
			return true;
		
		return false;
    }
    
    protected CachedProperty getCachedProperty()
    {
		//Determine the type of cached property based on the object type
		int ID = getCachedPropertyID(getType());
		
		//Create the appropriate CachePropery depending on the type
		return cache.getCachedPropertyType(ID);
    }

	/**
	 * @param _type the class ID of the object
	 * @return the ID of the cached property type, or -1 if the type is not tracked
	 */
	private static int getCachedPropertyID(int _type)
	{
		// Order matters: the first matching class wins. The ids returned here must agree with
		// cache.getCachedPropertyType and with the labels in buildExtraDumpFields.
		if(typeMatchesClass(_type, CMObjectClass.HISTORY))
		{
			return CMCache.QPPREDICATE_EVENTID; // eventID
		}
		else if(typeIsSecurityObject(_type))
		{
			return CMCache.QPPREDICATE_ID; // CAMID
		}
		else if(typeMatchesClass(_type, CMObjectClass.SCHEDULE))
		{
			return CMCache.QPPREDICATE_TASKID; // taskID
		}
		else if(typeMatchesClass(_type, CMObjectClass.DISPATCHER))
		{
			return CMCache.QPPREDICATE_DISPATCHERPATH; // dispatcherPath
		}
		else if(typeMatchesClass(_type, CMObjectClass.GENERICDOCUMENT))
		{
			return CMCache.QPPREDICATE_DOCUMENTID;
		}
		else
		{
			// Other types are not tracked
			return -1;
		}
	}


    /**
     * @param _type the class ID of the object
     * @return true if the type is one of the security object classes
     */
    private static boolean typeIsSecurityObject(int _type)
    {
    	return (typeMatchesClass(_type, CMObjectClass.ACCOUNT) ||
    			typeMatchesClass(_type, CMObjectClass.DISTRIBUTIONLIST) ||
    			typeMatchesClass(_type, CMObjectClass.GROUP) ||
    			typeMatchesClass(_type, CMObjectClass.NAMESPACE) ||
    			typeMatchesClass(_type, CMObjectClass.NAMESPACEFOLDER) ||
    			typeMatchesClass(_type, CMObjectClass.ROLE) ||
    			typeMatchesClass(_type, CMObjectClass.PRINTER));
    }
    
    private static boolean typeMatchesClass(int _type, CMObjectClass clazz)
    {
    	// A null class never matches.
    	return clazz != null && _type == clazz.getID();
    }

    /* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#matchesQuickLookupProperty(java.lang.String)
	 */
	public boolean matchesQuickLookupProperty(String nameValue)
	{
		if(cachedProperty != null)
		{
			if(isCachedPropertyCaseSensitive())
			{
				return cachedProperty.equals(nameValue);
			}
			else
			{
				return cachedProperty.equalsIgnoreCase(nameValue);
			}
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#getQuickLookupProperty()
	 */
	public String getQuickLookupProperty()
	{
		return cachedProperty;
	}




	/**
	 * Cleared once the name of the first child changes.
	 * 
	 * @return boolean true if the first child's name has not changed since this flag was set
	 */
	public boolean getFirstChildHasMaxName()
	{
		return firstChildHasMaxName.isSet(bits);
	}

	protected void setFirstChildHasMaxName(boolean b)
	{
		bits = firstChildHasMaxName.setBits(bits, b);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.cache.entry.CacheEntry#hasMultipleNames()
	 */
	public boolean hasMultipleNames()
	{
		// Throws NullPointerException when the entry has no MLProp.
		return getMLProp().size() > 1;
	}
	
	/**
	 * Entries without names sort first. Two unnamed entries are ordered by objectId, and that
	 * subtraction can overflow for ids of opposite sign.
	 */
	public int compareTo(CacheEntry other)
	{
		MLEntry thisMaxName = (getMLProp() == null) ? null : getMLProp().getMaxEntry();
		MLEntry otherMaxName = (other.getMLProp() == null) ? null : other.getMLProp().getMaxEntry();

		if (thisMaxName == null)
		{
			if (otherMaxName == null)
				return getObjectId() - other.getObjectId();
			else
				return -1;
		}
		else if (otherMaxName == null)
			return 1;

		return thisMaxName.compareTo(otherMaxName);
	}

	public void setAllNames(List<String> names, List<Integer> locales)
	{
		// Only the name replacement is synchronized. The parent is notified outside the lock and
		// must not be null.
		synchronized (this)
		{
			MLProp mlStrings = getMLProp();
			if (null != mlStrings)
				mlStrings.clear();
			else
			{
				mlStrings = new MLProp();
				setMLProp(mlStrings);
			}

			mlStrings.setAll(names, locales);
		}
		
		getParent().notifyChildNameChange(this);
	}
	
	public void notifyChildNameChange(CacheEntry child)
	{
		// Cleared only once, the first time the first child's name changes; nothing shown here
		// sets it again except the constructor.
		if (getFirstChildHasMaxName())
		{
			if (child == getFirstChild())
				setFirstChildHasMaxName(false);
		}
	}

	public void markDeleted()
	{
		// Deletion only changes the class to the deleted-object class. The id and the links to
		// other entries stay as they were.
		setType(CMObjectClass._DELETEDOBJECT.getID());
	}
	
	ICache getCache()
	{
		return cache;
	}

	public void setTenantId(int tenantId)
	{
		// Validated against the current parent before the tenant is stored, so a failed check
		// leaves tenantId unchanged. The check is skipped when the cache ignores invalid
		// containment.
		validateTenantContainment(getParent(), this, tenantId);
		this.tenantId = tenantId;
	}

	protected void validateTenantContainment(CacheEntry parent, CacheEntry child, int newChildTenantId)
    {
		if(!MultiTenancyUtils.isValidContainment(parent.getTenantId(), newChildTenantId) && !cache.ignoreInvalidTenantContainment())
		{
			throw new InvalidTenantContainmentException("AbstractCacheEntry::validateTenantContainment", 
				"Illegal tenant containment. Parent storeID=" +
				getCache().getStoreId(parent, true) + ", Child objectClass=" + child.getClassName());
		}
    }

	public int getTenantId()
	{
		return tenantId;
	}
	
	public void setVersionNumber(int version)
	{
		this.versionNumber = version;
	}

	public int getVersionNumber()
	{
		return versionNumber;
	}
	
	public void incrementVersionNumber()
	{
		// wrap around to 1 after the maximum value
		if (versionNumber == Integer.MAX_VALUE)
		{
			versionNumber = 0;
		}
		
		versionNumber++;
	}

	protected void buildExtraDumpFields(StringBuilder buf)
	{
		if (buf.length() != 0)
			buf.append("; ");
		
		if (cachedProperty != null)
		{
			if (typeMatchesClass(type, CMObjectClass.HISTORY))
				buf.append("eventID");
			else if (typeIsSecurityObject(type))
				buf.append("CAMID");
			else if (typeMatchesClass(type, CMObjectClass.SCHEDULE))
				buf.append("taskID");
			else if (typeMatchesClass(type, CMObjectClass.DISPATCHER))
				buf.append("dispatcherPath");
			else
				buf.append("cachedProperty");
			// The label follows the same class order as getCachedPropertyID; class 16 falls
			// through to the generic label.
			buf.append("=").append(cachedProperty);
		}
	}

	public static void dumpHeader(CSVWriter csv)
	{
		// The column order must match the write order in dump().
		csv.writeRaw("cmid");
		csv.writeRaw("pcmid");
		csv.writeRaw("version");
		csv.writeRaw("flags");
		csv.writeRaw("tenant");
		csv.writeRaw("class");
		csv.writeRaw("storeID");
		csv.writeRaw("owner");
		csv.writeRaw("name");
		csv.writeRaw("misc").endRecord();
	}
	
	public void dump(CSVWriter csv)
	{
		csv.write(getObjectId());
		// Needs a parent and a store id; an entry without either fails here.
		csv.write(getParent().getObjectId());
		csv.write(getVersionNumber());
		csv.writeFormattedRaw("0x%08X", bits);
		csv.write(getTenantId());
		csv.writeRaw(getClassName());
		csv.writeRaw(getStoreId2().stringValue());
		csv.write(getOwner());
		csv.write(cache.getName(this, null));
		
		StringBuilder buf = new StringBuilder();
		buildExtraDumpFields(buf);
		csv.write(buf.toString());
	}	
}
