/*
 * Holds one store's profile settings as parallel arrays of numeric setting ids and values, built
 * from a JSON object whose keys are looked up in the ProfileDescriptions instance. Keys without a
 * description and null values are dropped, each kept value passes through its description's
 * castValue, and the arrays are trimmed to what was kept. Each entry also carries the reference
 * count and next link that ProfileCache uses for its bucket chains. For any tenant id other than
 * -9999, the "parameters" setting is also parsed into a JSON dictionary.
 */
package com.norbevia.cm.server.profileSettings;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.store.InternalStoreId;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class ProfileCacheEntry
{
	private final static int[] EMPTY_IDS = new int[0];
	private final static Object[] EMPTY_VALUES = new Object[0];
	/**
	 * Shared placeholder with no store id and tenant id -9999; ProfileCache gives negative tenant
	 * ids no slot, and the constructor skips parameter parsing for -9999.
	 */
	public static final ProfileCacheEntry NULL_ENTRY = new ProfileCacheEntry(null, -9999, null);

	private InternalStoreId storeId;
	private int tenantId;
	/**
	 * ids[i] and values[i] describe the same setting, so both arrays always have the same length.
	 */
	private int ids[];
	private Object values[];
	/**
	 * Changed only through updateReferenceCount, which has no locking of its own; ProfileCache
	 * calls it inside its synchronized methods.
	 */
	private int refCount;
	private ProfileCacheEntry next;
	private JSONObject parametersDictionary;

	ProfileCacheEntry(InternalStoreId storeId, int tenantId, JSONObject json)
	{
		this.storeId = storeId;
		this.tenantId = tenantId;

		if (json == null || json.isEmpty())
		{
			ids = EMPTY_IDS;
			values = EMPTY_VALUES;
		}
		else
		{
			ids = new int[json.size()];
			values = new Object[json.size()];

			// ProfileDescriptions.load must have run already; until then getInstance returns null.
			ProfileDescriptions descriptions = ProfileDescriptions.getInstance();
			ProfileDescriptionEntry parametersDescription = descriptions.get("parameters");

			int n = 0;
			for (Map.Entry<String,Object> entry : json.entrySet())
			{
				ProfileDescriptionEntry description = descriptions.get(entry.getKey());
				if (description == null)
					continue;
				if (entry.getValue() == null)
					continue;

				ids[n] = description.getId();
				values[n] = description.castValue(entry.getValue());

				// A parse failure is logged and leaves the dictionary null.
				if (tenantId != -9999 && parametersDescription == description)
				{
					try {
						parametersDictionary = JSONObject.parse((String)values[n]);
					} catch (IOException ioException) {
						CMIndications.logException(ioException);
					}
				}

				n++;
			}

			// Example: five keys of which two have no description give n = 3, so both arrays are
			// copied down to length 3.
			if (n == 0)
			{
				ids = EMPTY_IDS;
				values = EMPTY_VALUES;
			}
			else if (n != json.size())
			{
				ids = Arrays.copyOf(ids, n);
				values = Arrays.copyOf(values,n);
			}
		}
	}

	public int getTenantId()
	{
		return tenantId;
	}

	public JSONObject getParametersDictionary()
	{
		return parametersDictionary;
	}

	public InternalStoreId getStoreId()
	{
		return storeId;
	}

	public int getReferenceCount()
	{
		return refCount;
	}

	/**
	 * Every id in invalid must be present exactly once, since the new length is ids.length -
	 * invalid.size(); for ids {1, 4, 7} and invalid {4} the result is {1, 7}.
	 */
	void removeEntries(Collection<Integer> invalid)
	{
		int[] new_ids = new int[ids.length - invalid.size()];
		Object[] new_values = new Object[ids.length - invalid.size()];

		int dstIdx = 0;
		int setIdx = 0;

		while (setIdx < ids.length)
		{
			if(!invalid.contains(ids[setIdx]))
			{
				new_ids[dstIdx] = ids[setIdx];
				new_values[dstIdx] = values[setIdx];
				dstIdx++;
			}

			setIdx++;
		}

		ids = new_ids;
		values = new_values;
	}

	/**
	 * Linear scan; the Integer argument is unboxed for the comparison, and an absent id gives
	 * null.
	 */
	public Object getValue(Integer id)
	{
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] == id)
			{
				return values[i];
			}
		}
		return null;
	}


	/**
	 * Replaces the value in place when the id exists, otherwise appends a new pair at the end of
	 * copied arrays; the shared empty arrays are never written, because with length zero the copy
	 * path always runs.
	 */
	public void setValue(Integer id, Object newValue)
	{
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] == id)
			{
				values[i] = newValue;
				return;
			}
		}

		// not found
		int[] new_ids = new int[ids.length + 1];
		Object[] new_values = new Object[values.length + 1];

		for (int i = 0; i < ids.length; i++)
		{
			new_ids[i] = ids[i];
			new_values[i] = values[i];
		}

		new_ids[new_ids.length - 1] = id;
		new_values[new_values.length - 1] = newValue;

		ids = new_ids;
		values = new_values;
	}

	int updateReferenceCount(int increment)
	{
		refCount += increment;
		return refCount;
	}

	ProfileCacheEntry getNext()
	{
		return next;
	}

	void setNext(ProfileCacheEntry entry)
	{
		this.next = entry;
	}

	public boolean isEmpty()
	{
		return this.ids.length == 0;
	}

	public Iterable<Setting> settings()
	{
		return new Iterable<ProfileCacheEntry.Setting>() {
			@Override
			public Iterator<Setting> iterator() {
				return new Iterator<ProfileCacheEntry.Setting>() {

					// The same Setting object is reused for every element, so a caller must read
					// its id and value before calling next again.
					int i = 0;
					Setting sv = new Setting();

					@Override
					public boolean hasNext() {
						return i != ids.length;
					}

					@Override
					public Setting next() {
						sv.id = ids[i];
						sv.value = values[i];
						i++;
						return sv;
					}
				};
			}
		};
	}

	/**
	 * Its fields are filled only by the iterator in settings.
	 */
	public final static class Setting
	{
		private int id;
		private Object value;

		public int getId()
		{
			return id;
		}

		public Object getValue()
		{
			return value;
		}
	}
}
