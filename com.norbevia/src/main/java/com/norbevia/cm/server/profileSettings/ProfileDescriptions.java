/*
 * Loads the userProfileSettings JSON definitions from the web application's resources into a
 * read-only collection of ProfileDescriptionEntry, indexed both by position and by name. load must
 * run before getInstance returns anything but null, and each call replaces the shared instance.
 * writeTo renders the definitions back as JSON, adding to each setting a description looked up in
 * a localized resource bundle.
 */
package com.norbevia.cm.server.profileSettings;

import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.JsonWriter;
import com.norbevia.cm.util.resource.CMResourceLoader;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ProfileDescriptions extends AbstractCollection<ProfileDescriptionEntry>
{
	private static final String USER_PROFILE_SETTINGS = "userProfileSettings";
	private static ProfileDescriptions instance;

	/**
	 * A setting's id is its position here, so byId[id].getId() equals id.
	 */
	private ProfileDescriptionEntry byId[];
	private HashMap<String, ProfileDescriptionEntry> byName;

	/**
	 * Wraps the iterator as a single-use Iterable so that a for-each loop can walk it.
	 */
	private static <E> Iterable<E> iterable( final Iterator<E> iterator )
	{
		if ( iterator == null )
			throw new NullPointerException();
		return new Iterable<E>() {
			public Iterator<E> iterator() { return iterator; }
		};
	}

	ProfileDescriptions(OrderedJSONObject defs)
	{
		byId = new ProfileDescriptionEntry[defs.size()];
		byName = new HashMap<String, ProfileDescriptionEntry>(defs.size());

		int i = 0;
		// getOrder yields keys in their order in the file, so the first key gets id 0, the second
		// id 1, and so on.
		for (Object name : iterable(defs.getOrder()))
		{
			// Each definition must be an object with a "type" field, while "value" may be absent
			// and then yields a null default.
			JSONObject def = (JSONObject)defs.get(name);
			ProfileDescriptionEntry entry = new ProfileDescriptionEntry(
				(String)name, 
				i, 
				(String)def.get("type"), 
				def.get("value"));

			byId[i] = entry;
			byName.put(entry.getName(), entry);
			i++;
		}
	}

	public static ProfileDescriptions load() throws CMConfigurationException
	{
		OrderedJSONObject descJson = loadDescriptions();
		// Entries built from an earlier instance keep that instance's ids.
		instance = new ProfileDescriptions(descJson);
		return instance;
	}

	private static OrderedJSONObject loadDescriptions() throws CMConfigurationException
	{	
		CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();

		String fileName = "/WEB-INF/cm/" + USER_PROFILE_SETTINGS + ".json";

		try (InputStream is = resourceLoader.getResourceInputStream(fileName)) {
			return (OrderedJSONObject)OrderedJSONObject.parse(is);
		}
		catch (IOException e)
		{
			// Any IOException while opening or parsing becomes a configuration error that names
			// the file.
			throw new CMConfigurationException("cmNoConfigFile", new CMException.Parm("File", fileName));
		}
	}

	public static ProfileDescriptions getInstance()
	{
		return instance;
	}

	/**
	 * An id outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
	 */
	public ProfileDescriptionEntry get(int id)
	{
		return byId[id];
	}

	public ProfileDescriptionEntry get(String name)
	{
		return byName.get(name);
	}

	public boolean contains(String name)
	{
		return byName.get(name) != null;
	}

	@Override
	public int size()
	{
		return byId.length;
	}


	@Override
	public Iterator<ProfileDescriptionEntry> iterator()
	{
		return new Iterator<ProfileDescriptionEntry>()
		{
			private int i = 0;

			@Override
			public boolean hasNext()
			{
				return i < byId.length;
			}

			@Override
			public ProfileDescriptionEntry next()
			{
				return byId[i++];
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException("remove");
			}
		};
	}

	ResourceBundle getDescriptionsBundle()
	{
		// The request's contentLocale is tried first, then the server locale; null is returned
		// when neither bundle exists, and writeTo then writes empty descriptions.
		Locale locale = CMExecutionContext.get().getRequestLocale("contentLocale").toLocale();
		try
		{
			return ResourceBundle.getBundle(USER_PROFILE_SETTINGS, locale, getClass().getClassLoader());
		}
		catch (MissingResourceException e)
		{
			// fall back for the server locale
			try
			{
				locale = ConfigurationFactory.getConfig().getServerLocale().toLocale();
				return ResourceBundle.getBundle(USER_PROFILE_SETTINGS, locale, getClass().getClassLoader());
			}
			catch (MissingResourceException ee)
			{
				return null;
			}
		}
	}

	public void writeTo(Writer wrt) throws IOException
	{
		ResourceBundle bundle = getDescriptionsBundle();

		JsonWriter jw = new JsonWriter(wrt);
		wrt.write("{\n");

		// An IOException while writing entries ends the loop, yet the closing brace is still
		// attempted below.
		try
		{
			String separator = "";
			for (ProfileDescriptionEntry entry : byId)
			{
				wrt.write(separator);
				jw.write(entry.getName());
				wrt.write(":{\"type\":\"");
				wrt.write(entry.getType().name().toLowerCase());
				wrt.write("\",\"value\":");

				// JSON defaults are already serialized text, so they are written raw to appear as
				// nested JSON rather than as a quoted string.
				if (entry.getType() == ProfileDescriptionEntry.EntryType.JSON)
					wrt.write((String)entry.getDefaultValue());
				else
					jw.write(entry.getDefaultValue());

				wrt.write(",\"description\":");
				String description = "";
				if (bundle != null)
				{
					try
					{
						// A missing key leaves the description as an empty string.
						description = bundle.getString(entry.getName());
					}
					catch (MissingResourceException e){}
				}
				jw.write(description);

				wrt.write("}");

				// The separator starts empty, so no comma comes before the first entry.
				separator = ",\n";
			}
		}
		catch (IOException e){}

		wrt.write("\n}");
		wrt.flush();
	}

	@Override
	public String toString()
	{
		// StringWriter does not fail on write, so the catch below is only there to satisfy the
		// checked exception.
		StringWriter sw = new StringWriter();
		try
		{
			writeTo(sw);
		}
		catch (IOException e){}
		return sw.toString();
	}
}
