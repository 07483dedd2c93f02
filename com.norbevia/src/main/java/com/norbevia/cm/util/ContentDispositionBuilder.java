/*
 * Builds Content-Disposition header values of the inline type through ContentDispositionCreator,
 * appending "; size=" plus the size when a size is given. The store-based overload first derives a
 * display name from the store's cache, the report name, a space, then the object name, and formats
 * it for a generic browser agent string.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.pogo.handlers.contentmanager.viewer.ContentDispositionCreator;

public final class ContentDispositionBuilder
{

	private ContentDispositionBuilder()
	{
	}

	/**
	 * parentId matters only when the output has no ancestors in the cache.
	 */
	public static String buildContentDisposition(int cmId, CMStore store, String contentType, String size, int parentId) throws CMException
	{
		final String name = getOutputName(store, cmId, parentId);
		return buildContentDisposition(name, contentType, size, GENERIC_AGENT);
	}

	public static String buildContentDisposition(String name, String contentType, String userAgent)
	{
		return buildContentDisposition(name, contentType, null, userAgent);
	}

	/**
	 * For example, size "2048" adds "; size=2048" after the creator's value, while a null size
	 * adds nothing.
	 */
	public static String buildContentDisposition(String name, String contentType, String size, String userAgent)
	{
		final ContentDispositionCreator dispositionCreator = new ContentDispositionCreator(contentType, name,
				ContentDispositionCreator.DispositionType.inline);
		final String dispositionValue = dispositionCreator.createContentDisposition(userAgent);

		final StringBuilder builder = new StringBuilder();
		builder.append(dispositionValue);
		if (null != size)
		{
			builder.append("; size=");
			builder.append(size);
		}

		return builder.toString();
	}

	/**
	 * The space is always inserted, so an empty report name yields a name that starts with a
	 * space.
	 */
	private static String getOutputName(CMStore store, int outputId, int reportVersionId) throws CMException
	{
		final CMCache cache = store.getCache();

		final String objectName = cache.CMCacheGetName(outputId, CMDbStoreCacheUtil.getCacheSearchLocales());
		final String reportName = getReportName(cache, outputId, reportVersionId);

		return reportName + " " + objectName;
	}

	/**
	 * With more than two ancestors the one at index count - 2 is used, so four ancestors give
	 * index 2; with none and a version id other than -1, the last ancestor of that version is
	 * used; in all other cases the name is empty.
	 */
	private static String getReportName(CMCache cache, int outputId, int reportVersionId) throws CMException
	{
		String reportName = "";
		CMAncestors ancestors = cache.getAncestors(outputId);
		final int ancestorCount = ancestors.getSize();

		if (ancestorCount == 0 && reportVersionId != -1)
		{
			ancestors = cache.getAncestors(reportVersionId);
			reportName = ancestors.getName(ancestors.getSize() - 1);
		}
		else if (ancestorCount > 2)
		{
			reportName = ancestors.getName(ancestorCount - 2);
		}

		return reportName;
	}

	/**
	 * Agent string used by the store-based overload, which has no caller agent to pass.
	 */
	private static final String GENERIC_AGENT = "Mozilla/5.0";
}
