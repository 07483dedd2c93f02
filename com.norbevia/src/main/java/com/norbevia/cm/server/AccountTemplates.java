/*
 * Fills in missing localized names of account objects by copying the name of the configuration
 * template with the same object class. Template names are cached statically per object class and
 * queried again only when the configuration's descendant-modified time is later than the last
 * load. update(locale) queries the children of each registered search path, works out which names
 * gain a locale entry, then writes each such object in its own transaction. A CMException is
 * logged and ends the remaining work.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMDescendantModifiedProperty;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountTemplates {
	/**
	 * Per instance; search paths must be added before update, which walks them in insertion order.
	 */
	private ArrayList<CMStoreXPath> accountSearchPaths = new ArrayList<CMStoreXPath>();

	/**
	 * Static cache shared by all instances and replaced as a whole on reload.
	 */
	private static Map<CMObjectClass, CMLocalizedStringArray> templateNames = new HashMap<CMObjectClass, CMLocalizedStringArray>();
	/**
	 * Null until the first load, which forces the first query.
	 */
	private static Date templateNamesLastUpdated = null;

	public void addAccountSearchPath(CMStoreXPath searchPath) {
		accountSearchPaths.add(searchPath);
	}

	public void update(CMStringLocale locale) {
		try {
			updateTemplateNames();

			for (CMStoreXPath searchPath : accountSearchPaths) {
				Map<String, CMLocalizedStringArray> objects = getObjectsToUpdate(searchPath, locale, templateNames);
				if (objects.isEmpty())
					continue;

				for (Map.Entry<String, CMLocalizedStringArray> obj : objects.entrySet()) {
					update(obj.getKey(), obj.getValue());
				}
			}
		} catch (CMException e) {
			CMIndications.logException(e);
		}
	}

	private void updateTemplateNames() throws CMException {
		Date confLastModified = CMDescendantModifiedProperty.get().getValue();
		// Reloads when never loaded or when the configuration changed strictly later; an equal
		// time keeps the cache.
		if (templateNamesLastUpdated == null || templateNamesLastUpdated.before(confLastModified)) {
			templateNames = queryTemplateNames();
			templateNamesLastUpdated = confLastModified;
		}
	}

	private Map<CMObjectClass, CMLocalizedStringArray> queryTemplateNames() throws CMException {
		CMStore store = CMExecutionContext.get().getStore();
		Map<CMObjectClass, CMLocalizedStringArray> names = new HashMap<CMObjectClass, CMLocalizedStringArray>();

		CMStoreQueryResults results = null;
		try {
			CMStoreXPath path = getTemplateSearchPath();

			// Locks are requested before the query and released in the finally block together with
			// the results.
			store.getLockManager().requestLocks(path);

			CMProperty[] props = { CMProperty.NAME };
			results = store.executeQuery(path, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

			while (results.next()) {
				// If two templates share an object class, the later result overwrites the earlier
				// one.
				CMObjectClass templateObjClass = results.getObjectClass();
				CMLocalizedStringArray templateName = (CMLocalizedStringArray) results.getValue(0);
				names.put(templateObjClass, templateName);
			}
		} finally {
			CMQueryUtils.safeQueryResultsRelease(results);
			store.getLockManager().releaseLocks();
		}

		return names;
	}

	private Map<String, CMLocalizedStringArray> getObjectsToUpdate(CMStoreXPath searchPath, CMStringLocale locale,
			Map<CMObjectClass, CMLocalizedStringArray> templateNames) throws CMException {
		CMStore store = CMExecutionContext.get().getStore();
		Map<String, CMLocalizedStringArray> objects = new HashMap<String, CMLocalizedStringArray>();

		CMStoreQueryResults results = null;

		try {
			// child::* limits the query to direct children of the search path.
			CMStoreXPath path = new CMStoreXPath(searchPath + "/child::*");
			store.getLockManager().requestLocks(path);

			CMProperty[] props = { CMProperty.NAME };
			results = store.executeQuery(path, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

			while (results.next()) {
				CMLocalizedStringArray name = (CMLocalizedStringArray) results.getValue(0);
				CMLocalizedStringArray templateName = templateNames.get(results.getObjectClass());

				// updateNameFromATemplate adds to the queried name array in place, and that
				// changed array is stored under the object's search path for writing.
				if (updateNameFromATemplate(locale, name, templateName))
					objects.put(results.getSearchPath(), name);
			}
		} finally {
			CMQueryUtils.safeQueryResultsRelease(results);
			store.getLockManager().releaseLocks();
		}

		return objects;
	}

	/**
	 * Returns false when no template matches or the object already has a name in the locale.
	 * Otherwise it takes the template's name for the locale, then for the mapped locale, then for
	 * the server locale, skipping a fallback when the object already has that locale; a found name
	 * is added and true returned.
	 */
	private boolean updateNameFromATemplate(CMStringLocale locale, CMLocalizedStringArray name,
			CMLocalizedStringArray templateName) {
		if (templateName == null || name.get(locale) != null) {
			return false;
		}

		CMLocalizedString localizedName = templateName.get(locale);
		if (localizedName == null) {
			// The mapped locale is checked only when the template lacks the exact locale, and an
			// existing mapped name on the object stops all fallbacks.
			if (name.get(locale.getMappedLocale()) != null) {
				return false;
			}

			localizedName = templateName.get(locale.getMappedLocale());
		}

		if (localizedName == null) {
			CMStringLocale serverLocale = CMDbStoreStringLocales
					.findLocale(ConfigurationFactory.getConfig().getServerLocale().toString());
			// The server-locale fallback is skipped when the object already has a server-locale
			// name.
			if (name.get(serverLocale) == null)
				localizedName = templateName.get(serverLocale);
		}

		if (localizedName != null) {
			name.add(localizedName);
			return true;
		}

		return false;
	}

	/**
	 * Rewrites the NAME property of one object inside its own transaction; if the object is no
	 * longer found, the transaction commits with no change.
	 */
	private void update(String searchPath, CMLocalizedStringArray name) throws CMException {
		CMStore store = CMExecutionContext.get().getStore();

		CMStoreQueryResults results = null;
		try {
			CMStoreXPath path = new CMStoreXPath(searchPath, 13);
			store.getLockManager().requestLocks(path);
			store.beginTransaction();

			results = store.executeQuery(path, null, null, CMStore.OP_UPDATE, CMStore.PERM_ADMINQUERY, null);

			if (results.next()) {
				List<CMProperty> properties = Collections.singletonList(CMProperty.NAME);
				List<Object> values = Collections.singletonList((Object) name);
				store.update(results, properties, values);
			}

			store.commitTransaction();
		} finally {
			CMQueryUtils.safeQueryResultsRelease(results);

			// Still being in a transaction here means the commit was not reached or failed;
			// rollback errors are ignored so that locks are still released.
			if (store.inTransaction()) {
				try {
					store.rollbackTransaction();
				} catch (Exception ex) {
				}
			}

			store.getLockManager().releaseLocks();
		}
	}

	private CMStoreXPath getTemplateSearchPath() throws CMStoreParseException {
		return new CMStoreXPath("/configuration/account/*");
	}
}
