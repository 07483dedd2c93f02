/*
 * Builds ETag-style validators for single-path store queries whose answer can be summed up by
 * version tags the cache already holds. getCalculator hands the one path to PathAnalyzer, which
 * parses it as a store XPath and accepts only a first step that resolves to one object id,
 * optionally followed by one children step. ETAGCalculator then joins the cache's tag for that
 * object, or for its children, with a hash of per-user request settings, and compares the result
 * with the validator the request sent. Any rejected path or thrown exception gives a null
 * calculator.
 */
package com.norbevia.cm.request.validator;

import com.norbevia.cm.cache.CMCacheJavaImpl;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMLocalePreference;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStorePathPredicate;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePredicateAttribute;
import com.norbevia.cm.store.path.CMStorePredicateComparison;
import com.norbevia.cm.store.path.CMStorePredicateElement;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VersionBasedValidator implements ICacheValidator {

	/**
	 * Shared instance; the class keeps no per-instance state.
	 */
	public final static VersionBasedValidator instance = new VersionBasedValidator();

	/**
	 * Ignores notifications: nothing is tracked here, because each getCalculator call reads the
	 * tags from the cache anew.
	 */
	private static final ICacheValidatorUpdater DUMMY_UPDATER = new ICacheValidatorUpdater()
	{
		@Override
		public void objectUpdated(Notification notification) {

		}

		@Override
		public void objectsUpdated(List<Notification> notification) {
		}
	};

	public ICacheValidatorUpdater getUpdater() {
		return DUMMY_UPDATER;
	}

	/**
	 * Fields are filled by analyze, which must run before the getters; stepNum is the index of the
	 * step being read and moves forward as steps are used.
	 */
	static private class PathAnalyzer {

		CMExecutionContext ctx;
		String searchPath;

		CMCacheJavaImpl cache;
		CMStoreXPath path;
		int stepNum;
		String storeId;
		boolean childrenQuery = false;
		/**
		 * -1 means no objectClass equality predicate was found on the children step.
		 */
		int classFilter = -1;

		PathAnalyzer(String searchPath) {
			this.searchPath = searchPath;
		}

		/**
		 * Accepts one to three steps with no union or descendant steps. Trace for a three-step
		 * current-user path: getIdFromUserPath uses steps 0 and 1 and leaves stepNum at 1, this
		 * method raises it to 2, and size 3 equals 2 + 1, so step 2 becomes a children query. A
		 * three-step path with any other root leaves stepNum at 1, size 3 is greater than 2, and
		 * it returns false.
		 */
		public boolean analyze() throws CMException {
			this.ctx = CMExecutionContext.get();
			this.cache = (CMCacheJavaImpl) (ctx.getStore().getCache());
			path = new CMStoreXPath(searchPath);

			if (path.isUnion() || path.size() == 0 || path.size() > 3 || path.hasDescendantSteps())
				return false;

			stepNum = 0;
			storeId = getPathRoot();
			if (storeId == null)
				return false;

			stepNum++;
			// Exactly one step left means a query for the root's children, filtered by that step's
			// objectClass predicate.
			if (path.size() == stepNum + 1) {
				childrenQuery = true;
				classFilter = getClassFilter(currentStep());
			} else if (path.size() > stepNum + 1) {
				return false; // >2 collection queries like
				// /content/myfolder/myobjects/{*}
			}
			return true;
		}

		public String getStoreId() {
			return storeId;
		}

		public boolean isChildrenQuery() {
			return childrenQuery;
		}

		public int getClassFilter() {
			return classFilter;
		}

		private CMStoreXPathStep currentStep() {
			return (CMStoreXPathStep) path.stepAt(stepNum);
		}

		/**
		 * Tries a current-user step first, then a node-set function, then a class-filtered child
		 * of id 0.
		 */
		private String getPathRoot() throws CMException {
			CMStoreXPathStep step = currentStep();
			if (step.bCurrentUser_) {
				return getIdFromUserPath(step);
			}

			CMConstants.FunctionDef nodeSetFn = step.getNodeSetFunction();
			if (nodeSetFn != null) {
				return getIdForNodeSetFunction(nodeSetFn, step);
			}

			return getRootObjectId(step);
		}

		/**
		 * The first step needs an objectClass equality predicate; the id is the cache's child of
		 * id 0 with that class.
		 */
		private String getRootObjectId(CMStoreXPathStep step) {
			int clsId = getClassFilter(step);
			if (clsId == -1)
				return null; // must be a collection query like /{*} or
			// /content.
			InternalStoreId storeId = cache.getChild(0, clsId);
			if (storeId != null)
				return storeId.stringValue();
			return null;
		}

		private String getIdForNodeSetFunction(CMConstants.FunctionDef nodeSetFn, CMStoreXPathStep step) {
			if (nodeSetFn == CMConstants.FUNC_STOREID_DEF) {
				// Takes the first predicate as the function call; its first string argument is
				// used directly as the store id.
				CMStorePathPredicateFunction fn = (CMStorePathPredicateFunction) (step.Predicates.get(0));
				return fn.getStringArgument(0);
			}
			return null;
		}

		/**
		 * A one-step user path gives the account's own store id; longer paths use step 1 as a
		 * class-filtered child of the account and advance stepNum past it.
		 */
		private String getIdFromUserPath(CMStoreXPathStep step) throws CMException {
			if (step.bCurrentSession_ || path.size() > 3)
				return null; // not supported

			int id = CMExecutionContext.get().getCurrentUserAccountObjectID();
			// An id of zero or less means there is no account object to resolve.
			if (id <= 0)
				return null;

			if (path.size() == 1)
				return cache.CMCacheGetStoreId(id, true);

			stepNum++;
			step = currentStep();
			int clsId = getClassFilter(step);
			if (clsId == -1)
				return null; // this could be /.{*}
			InternalStoreId storeId = cache.getChild(id, clsId);
			if (storeId != null)
				return storeId.stringValue();
			return null;
		}

		/**
		 * Scans predicates for a three-part [objectClass, =, string literal] expression; the first
		 * match gives the class id, otherwise -1.
		 */
		private static int getClassFilter(CMStoreXPathStep step) {

			if (step.hasPredicates()) {
				for (CMStorePredicateElement pred : step.Predicates) {
					if (!(pred instanceof CMStorePathPredicate))
						continue;
					List<CMStorePredicateElement> predicates = ((CMStorePathPredicate) pred).PredicateExpressions;
					if (predicates.size() != 3 || !isEqulsPredicate(predicates.get(1)))
						continue;
					String objClass = getClassFilter(predicates.get(0), predicates.get(2));
					if (objClass != null)
						return getClassId(objClass);
				}
			}
			return -1;
		}

		private static boolean isEqulsPredicate(CMStorePredicateElement el) {
			// comparison code 2 is equality
			return (el instanceof CMStorePredicateComparison)
					&& ((CMStorePredicateComparison) el).comparison == CMConstants.COMPARISON_EQUAL;
		}

		private static String getClassFilter(CMStorePredicateElement left, CMStorePredicateElement right) {
			if (left instanceof CMStorePredicateAttribute
					&& ((CMStorePredicateAttribute) left).property == CMProperty.OBJECTCLASS
					&& right instanceof CMStorePredicateStringLiteral) {
				return ((CMStorePredicateStringLiteral) right).literal;
			}
			return null;
		}

		/**
		 * Looks the class up by name in the shared object class registry.
		 */
		private static int getClassId(String name) {
			CMObjectClass cls = CMDbStoreFactory.objectClasses_.getClassByName(name);
			return cls.getID();
		}
	}

	/**
	 * Works out the tag once, in the constructor; the later calls only report that stored result,
	 * with checking, modified dates and response validation all disabled.
	 */
	private static class ETAGCalculator implements ICacheValidatorCalculator {

		private String etag;
		private boolean matched;

		public ETAGCalculator(PathAnalyzer analizer, String etag) throws CMException {

			CMExecutionContext ctx = CMExecutionContext.get();

			String s = getContentETAG(analizer, ctx);
			// With no content tag, a request tag that starts with the "42-" prefix gets "410" back
			// and any other gets "NOT_SUPPORTED"; neither one counts as a match.
			if (s == null) {
				if (etag != null && etag.startsWith("42-"))
					this.etag = "410";
				else
					this.etag = "NOT_SUPPORTED";
				this.matched = false;
			} else {
				StringBuilder buf = new StringBuilder();
				// Format is "42-<user hash>-<content tag>": user hash "1a2b" and content tag "77"
				// give "42-1a2b-77", which matches only when the request sent exactly that string.
				buf.append("42-").append(getUserETAG(ctx)).append('-').append(s);
				this.etag = buf.toString();
				this.matched = this.etag.equals(etag);
			}
		}

		private String getContentETAG(PathAnalyzer analizer, CMExecutionContext ctx) throws CMException {
			CMCacheJavaImpl cache = (CMCacheJavaImpl) (ctx.getStore().getCache());
			// A children query passes the class filter, which is -1 when the children step has no
			// objectClass predicate.
			return analizer.isChildrenQuery() ? cache.getContentEtag(analizer.getStoreId(), analizer.getClassFilter())
					: cache.getEtag(analizer.getStoreId());
		}

		/**
		 * Hashes content locale, the first character of the show-hidden preference ('f' when
		 * unset), user identity and tenant ids, so a change in any of them usually gives a
		 * different tag; the result is the String.hashCode value in hex.
		 */
		private String getUserETAG(CMExecutionContext ctx) throws CMStoreNotAvailable, CMStoreUnexpected {

			StringBuilder buf = new StringBuilder();

			// included: content locale, show-hidden preference, user
			// identity, tenant IDs

			CMLocalePreference contentlocale = ctx.getRequestLocale("contentLocale");
			buf.append(contentlocale.toString());

			String showHidden = ctx.getPreference(CMPreference.SHOWHIDDENOBJECTS);
			buf.append((showHidden == null) ? 'f' : showHidden.charAt(0));

			buf.append(ctx.getCurrentUserIdentity());

			List<String> strTenantIDs = new ArrayList<String>();

			// Get the individual tenant ids from the read tenant ids array
			int[] intTenantIDs = ctx.getReadTenantIds();
			CMStore store = ctx.getStore();
			TenantRegistry tenantRegistry = store.getTenantRegistry();

			// Tenants are added only when present, so a null array and an empty one give the same
			// hash.
			if (intTenantIDs != null && intTenantIDs.length > 0) {
				for (int tenantID : intTenantIDs) {
					strTenantIDs.add(tenantRegistry.getTenantIdStringFromInt(tenantID));
				}
				buf.append(strTenantIDs.toString());
			}

			return Integer.toHexString(buf.toString().hashCode());
		}

		@Override
		public boolean validatorMatches() {
			return matched;
		}

		@Override
		public boolean canCheck() {
			return false;
		}

		/**
		 * Ignores the stream and returns the tag worked out in the constructor.
		 */
		@Override
		public String calculateNewValidator(InputStream inputStream) {
			return etag;
		}

		@Override
		public Long getModifiedDate() {
			return 0L;
		}

		@Override
		public boolean canFetchModifiedDate() {
			return false;
		}

		@Override
		public boolean responseValidated() {
			return false;
		}
	}

	@Override
	public ICacheValidatorCalculator getCalculator(List<String> paths, String requestValidator, String responseAction,
			ValidatorLookupCache cache) {
		// Handles only one path with no response action.
		if (paths.size() != 1 || responseAction != null)
			return null;

		try {
			PathAnalyzer analizer = new PathAnalyzer(paths.get(0));
			if (!analizer.analyze())
				return null;

			// The calculator compares against requestValidator while being built.
			return new ETAGCalculator(analizer, requestValidator);
		} catch (Exception ex) {
			return null;
		}
	}
}
