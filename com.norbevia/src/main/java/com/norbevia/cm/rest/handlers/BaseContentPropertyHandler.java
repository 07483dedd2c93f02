package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.ContentDispositionBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * BaseContentProrpetyHandler handles property content on one object. 
 * 
 * Implementing classes must provide an object class specific
 * ContentPropertyFactory by implementing {@link #getContentPropertyFactory(CMObjectClass)} 
 * and must also implement {@link #isSupported(CMObjectClass)}.
 * 
 *
 */
public abstract class BaseContentPropertyHandler extends BasePropertyHandler {
	private static final int BUFFER_SIZE = 32 * 1024;

	public abstract boolean isSupported(CMObjectClass objectClass);
	
	public abstract ContentPropertyFactory getContentPropertyFactory(CMObjectClass objectClass);

	@Override
	public void handle(HttpServletRequest request,
			HttpServletResponse response, String encodedStoreId,
			String passport) throws CMException, IOException, HTTPException {
		// Locks and the cache query are held only while reading metadata and opening content; they
		// are released in the finally block before the body is streamed.
		CMDbStore store = (CMDbStore) this.ctx.getStore();
		CMStorePath path = this.queryHelper.getPath(encodedStoreId);
		ICMLockManager lockManager = store.getLockManager();
		ArrayList<String> appPerms = new ArrayList<String>();
		appPerms.add("read");
		CMCacheQueryInstance cacheQuery = null;
		ContentProperty content = null;
		int versionNumber = 0;
		String contentName = null;
		try {
			// Lock the object and get the cmid from the path
			lockManager.requestLocks(path);
			CMCache cmCache = store.getCache();
			ICacheAccessMan accMan = cmCache.newAccessMan(passport);
			accMan.setPermissions(appPerms); // read permission
			cacheQuery = cmCache.executeQuery(path, 0, accMan);
			// Exactly one object must match the path: none is 404, several is 400.
			int[] cmids = cacheQuery.resultObjects();
			// Someone has deleted the object, send a 404.
			if (cmids.length == 0) {
				throw new HTTPException(HttpServletResponse.SC_NOT_FOUND);
			// Bad path multiple object found. Send a bad request response.
			} else if (cmids.length > 1) {
				throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "More than one object selected");
			} else {
				int cmid = cmids[0];
				String storeId = cmCache.CMCacheGetStoreId(cmid, true);
				versionNumber = cmCache.getVersionNumber(storeId);
				CMObjectClass objectClass = store.getObjectClass(cmid);
				// Unsupported classes answer 404 so the property looks absent instead of
				// forbidden.
				if ( !isSupported(objectClass)) throw new HTTPException(HttpServletResponse.SC_NOT_FOUND);
				
				// Checked before loading content so a 304 answer costs no content query.
				if (!isModified(request, versionNumber)) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
				contentName = getOutputName(cmCache, cmid);
				content = queryContent(store, cmid, objectClass);
			}
		} finally {
			releaseCacheQuery(cacheQuery);
			releaseLocks(lockManager);
		}
		try {
			// Content is closed afterwards even if writing fails midway.
			writeContent(request, response, content, contentName, versionNumber);
		} finally {
			IOUtils.closeQuietly(content);
		}
	}

	/**
	 * Check if the content version number is different than the incoming If-None-Match header
	 * 
	 * @param request
	 *            HTTP request.
	 * @return true if request does not have If-None-Match header or if content
	 *         versionNumber is different than If-None-Match header value.
	 */
	private boolean isModified(HttpServletRequest request, int versionNumber) {
		boolean isModified = true;
		// Check if this is a version of the resource
		if (versionNumber != -1 && hasIfNoneMatchHeader(request)) {
			int incomingVersion = getVersionFromETag(request);
			isModified = (incomingVersion != versionNumber);
		}
		return isModified;
	}

	/**
	 * Tests if request contains an If-None-Match header.
	 * 
	 * @param request
	 *            HTTP request
	 * @return true if the request has a If-None-Match header.
	 */
	private boolean hasIfNoneMatchHeader(HttpServletRequest request) {
		return (request.getHeader("If-None-Match") != null);
	}

	/**
	 * Extracted the version number from the If-None-Match header 
	 * @param request 
	 * 		HTTP request
	 * @return the version number following the '=' in the header
	 */
	private int getVersionFromETag(HttpServletRequest request) {
		String eTag = request.getHeader("If-None-Match");
		// Takes everything after the first '=', matching the "version=N" ETag written by
		// writeContent, e.g. "version=7" gives 7. A value that is not a number throws
		// NumberFormatException.
		String incomingVersion = eTag.substring(eTag.indexOf('=') + 1);
		return Integer.valueOf(incomingVersion);
	}

	/**
	 * Helper method to retrieve the ContentProperty of the object
	 * 
	 * @param store
	 *            CMDbStore
	 * @param cmid
	 *            object ID
	 * @return ContentProperty
	 * @throws CMException
	 * @throws HTTPException
	 */
	private ContentProperty queryContent(CMDbStore store, int cmid, CMObjectClass objectClass) throws CMException,
			HTTPException {
		CMStoreQueryResults results = null;
		ContentProperty contentProp = null;
		try {
			ContentPropertyFactory factory = getContentPropertyFactory(objectClass); 
					
			results = store.executeQuery(new int[] { cmid }, factory.getPropertyArray(),
					null, CMStore.OP_QUERY, CMStore.PERM_READ, null);
			if (results.next()) {
				contentProp = factory.create(results);
			} else { 
				throw new HTTPException(HttpServletResponse.SC_NOT_FOUND);
			}
		} finally {
			CMQueryUtils.safeQueryResultsRelease(results);
		}
		return contentProp;
	}

	private String getOutputName(CMCache cache, int cmids) throws CMException {
		CMAncestors ancestors = cache.getAncestors(cmids);
		String outputName = cache.CMCacheGetName(cmids,
				CMDbStoreCacheUtil.getCacheSearchLocales());
		// Prefixes the name at index size-2 of the ancestors, the entry just before the last one,
		// e.g. "Sales Q1" plus a space and the output name.
		String name = ancestors.getName(ancestors.getSize() - 2) + ' '
				+ outputName;
		return name;
	}

	/**
	 * Write content and response header.
	 * 
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @param contentProp
	 * @param name
	 * @param version
	 * @throws IOException
	 */
	private void writeContent(HttpServletRequest request,
			HttpServletResponse response, ContentProperty contentProp, String name,
			int version) throws IOException {
		
		if ( version != -1) {
			response.setHeader("ETag", "version=" + version);
		}
		// Calculate the content disposition header based on the name of the
		// object
		String userAgent = request.getHeader("User-Agent");
		String contentType = contentProp.getContentType();

		String disposition = ContentDispositionBuilder
				.buildContentDisposition(name, contentType, userAgent);
		response.addHeader("Content-Disposition", disposition);
		response.setContentType(contentType);
		response.setStatus(HttpServletResponse.SC_OK);

		String reqAcceptEncoding = request.getHeader("Accept-Encoding");
		boolean isGzipEncodingRequested = acceptsGzipEncoding(reqAcceptEncoding);
		// Stored gzip bytes are passed straight through only when the client accepts gzip;
		// otherwise they are inflated on the fly.
		boolean alreadyGzipped = contentProp.isCompressed()
				&& isGzipEncodingRequested; 
		OutputStream out = response.getOutputStream();

		long contentLength = -1;
		InputStream in = null;
		try {
			// If the http client can deal with gzipped content just send it
			// directly
			if (alreadyGzipped) {
				response.addHeader("Content-Encoding", "gzip");
				response.addHeader("Content-Transfer-Encoding", "8bit");
				contentLength = contentProp.getContentLength();
				in = contentProp.getInputStream();

				// If the content is compressed but the http client cannot
				// deal with gzipped content, send the output after
				// uncompressing it.
			} else if (contentProp.isCompressed()) {
				// Length must be the uncompressed size here, since that is what the client
				// receives.
				contentLength = contentProp.getUncompressedContentLength();
				// With no stored content, headers go out with an empty body.
				if(contentProp.hasContent()) {
					in = new GZIPInputStream(contentProp.getInputStream(),
							BUFFER_SIZE);
				}
				// Neither are true so just stream out the output content to the
				// client
			} else {
				contentLength = contentProp.getContentLength();
				in = contentProp.getInputStream();
			}
			this.addContentLengthHeader(response, contentLength);
			if (in != null) IOUtils.copy(in, out);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * @param reqAcceptEncoding
	 * @return true if the Accept-Encoding header value contains gzip
	 */
	protected boolean acceptsGzipEncoding(String reqAcceptEncoding) {
		return reqAcceptEncoding != null
				&& reqAcceptEncoding.toLowerCase().contains("gzip");
	}

	private void addContentLengthHeader(HttpServletResponse response,
			long contentLength) {
		// -1 marks an unknown length, in which case no header is sent.
		if (contentLength != -1) {
			response.addHeader("Content-Length", Long.toString(contentLength));
		}
	}
}
