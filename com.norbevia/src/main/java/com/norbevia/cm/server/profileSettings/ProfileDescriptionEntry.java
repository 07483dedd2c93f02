/*
 * Describes one profile setting by name, numeric id, value type and default, and normalizes values
 * of the JSON type into serialized text through castValue, which the constructor also applies to
 * the default.
 */
package com.norbevia.cm.server.profileSettings;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Locale;

public final class ProfileDescriptionEntry
{
	private final int id;
	private final EntryType type;
	private final String name;
	private final Object value;

	public enum EntryType
	{
		STRING,
		BOOLEAN,
		INTEGER,
		FLOAT,
		JSON
	}

	public ProfileDescriptionEntry(String name, int id, String type, Object value)
	{
		this.name = name;
		this.id = id;
		// Matches type names without regard to case; an unknown name makes valueOf throw
		// IllegalArgumentException.
		this.type = EntryType.valueOf(type.toUpperCase(Locale.US));
		this.value = castValue(value);
	}

	public String getName()
	{
		return name;
	}

	public int getId()
	{
		return id;
	}

	public EntryType getType()
	{
		return type;
	}

	public Object getDefaultValue()
	{
		return value;
	}

	/**
	 * Only JSON-typed entries change: a JSONArray or JSONObject becomes its serialized text, and
	 * any other value, including a string, comes back as given, as does a value whose
	 * serialization fails.
	 */
	public Object castValue(Object value)
	{
		if (type == EntryType.JSON && value != null)
		{
			try {
				if (value instanceof JSONArray)
				{
					value = ((JSONArray)value).serialize();
				}
				else if (value instanceof JSONObject)
				{
					value = ((JSONObject)value).serialize();
				}
			} catch (IOException e) {}
		}

		return value;
	}
}
