/*
 * Evaluates an XPath-like query over an in-memory object cache and keeps the matching entries as a
 * results list that callers then read by index. Parse splits the query into QueryPathStep objects
 * and seeds the first parents from the root or from given start objects. It then feeds each step's
 * objects as the parents of the next step, dispatching by axis to parent, ancestor, descendant or
 * child handling, or to a function lookup when the axis exceeds 100. An access manager, set before
 * Parse, selects filtered result lists and checks traverse access, and the action set by setAction
 * changes delete and update handling. After Parse, the accessors read properties, paths,
 * app-action access and the default output of a result entry.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.cache.CMCacheJavaImpl;
import com.norbevia.cm.cache.CacheException;
import com.norbevia.cm.cache.CacheLockHandlerJavaImpl;
import com.norbevia.cm.cache.CacheTypes;
import com.norbevia.cm.cache.CachedProperty;
import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.cache.MutableInteger;
import com.norbevia.cm.cache.MutableReference;
import com.norbevia.cm.cache.PolicyCacheEntry;
import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;

import java.util.ArrayList;

public class CacheQuery implements ICacheQuery
{
	/**
	 * Used only to build the index-out-of-range messages of the two property getters, indexed
	 * directly by the requested property code.
	 */
	private static final String[] debugPropertyStrings = { "Name", "IsBurstOutput", "Property 2", "HasSecurity", "Parent", "Disabled", "SearchPath", "ExternalID", "HasCredentialNamespace", "DispatcherPath" };
	/**
	 * Value 0 that CheckAppActionAccess adds once per action when the entry has no policy bytes.
	 */
	private static final Integer GRANTED = new Integer(0);
	/**
	 * Access bits combined into an int. ALL_ACCESS (31) is the OR of the five bits 1 to 16 and
	 * leaves out ACCESS_DISABLED (32), so clearing ALL_ACCESS keeps the disabled flag.
	 */
	static final int ACCESS_READ = 1;
	static final int ACCESS_TRAVERSE = 2;
	static final int ACCESS_WRITE = 4;
	static final int ACCESS_SETPOLICY = 8;
	static final int ACCESS_EXECUTE = 16;
	static final int ACCESS_DISABLED = 32;
	static final int ALL_ACCESS = 31;
	/**
	 * 65534 equals 0xFFFE, the mask that LOCALE applies inline.
	 */
	private static final int LOCALE_MASK = 65534;

	private ICache cache;
	/**
	 * Set by setAction; compared with QACTION_DELETE and QACTION_UPDATE while steps are processed.
	 */
	private int forAction;
	/**
	 * Holds QueryObjectID_List.EMPTY until Parse assigns a fresh list for a non-empty query.
	 */
	private QueryObjectID_List results;

	/**
	 * May be null. useAccessManager additionally requires a passport id, while newResultsList and
	 * the final check in Parse only need it to be non-null.
	 */
	private ICacheAccessMan m_accessMan;

	/**
	 * Stored by setLockManagerInfo and, in this class, only returned by the getters.
	 */
	private int m_LockManagerHandle;
	private int m_LockType;


	/**
	 * These two format codes are treated as not visible by isVisibleFormat.
	 */
	private static final int FORMAT_LAYOUTDATAXML = 12;
	private static final int FORMAT_MHT = 10;
	/* best output candidate found for one level of locale matching	*/

	private static class DefaultOutputEntry
	{
		/**
		 * An objID of 0 means this locale bucket has no candidate yet.
		 * getDefaultOutputForReportVersion tests it that way.
		 */
		int objID;
		boolean formatMatches;
		boolean requiresPermCheck;

		DefaultOutputEntry()
		{
			objID = 0;
			formatMatches = false;
			requiresPermCheck = false;
		}
	}

	/**
	 * Constructor takes reference to cache interface
	 */
	public CacheQuery(ICache cache)
	{
		// Every result getter reads this list, so before Parse they see whatever EMPTY holds.
		this.cache = cache;
		this.results = QueryObjectID_List.EMPTY;
	}

	private boolean ISGRANTED(int f, int p)
	{
		// True if any bit of p is set in f. For example, f = 4 and p = ACCESS_WRITE |
		// ACCESS_SETPOLICY (12) gives 4 & 12 = 4, so the result is true.
		return ((f & p) != 0);
	}

	private boolean DISABLED(int f)
	{
		return ISGRANTED(f, ACCESS_DISABLED);
	}

	private int LOCALE(int x)
	{
		// Keeps the low 16 bits and clears bit 0. For example, 0x12345 becomes 0x2344.
		return x & 0xFFFE;
	}

	private int MAPPEDLOCALE(int x)
	{
		// Takes the upper half of the value and applies LOCALE to it. For example, 0x00060004
		// gives 6.
		return LOCALE(x >> 16);
	}

	/**
	 * parses a single query step and handles the cached objects that are next
	 * in the chain.
	 * 
	 * @param parentObjects
	 *            the objects found for step n-1
	 * @param step
	 *            the step being populated
	 * @param numFailed
	 *            accumulates the number of descendants that failed the access check
	 * @param bLastStep
	 *            true if this is the last step of the query
	 */
	private void parseQueryStep(QueryObjectID_List parentObjects, QueryPathStep step, MutableInteger numFailed, boolean bLastStep)
	{
		// notify the access manager about all acquired policies of the
		// parents before walking up the tree
		if (useAccessManager() && (step.axis_ == CMConstants.AXIS_PARENT || step.axis_ == CMConstants.AXIS_ANCESTOR))
			m_accessMan.checkTraverseAccessTree(parentObjects);

		// Each parent is handled on its own, and every handler appends its matches to
		// step.objects, so that list gathers the results of all parents.
		for (int iparentid = 0; iparentid < parentObjects.size(); ++iparentid)
		{
			CacheEntry parentEntry = parentObjects.entryAt(iparentid);

			if (step.axis_ == CMConstants.AXIS_PARENT)
				processParentAxis(step, parentEntry.getObjectId());
			else if (step.axis_ == CMConstants.AXIS_ANCESTOR || step.axis_ == CMConstants.AXIS_ANCESTOR_SELF)
				processAncestorAxis(step, parentEntry.getObjectId(), bLastStep, numFailed);
			else
				processOtherAxis(step, parentObjects, parentEntry.getObjectId(), iparentid, bLastStep, numFailed);
		}
	}

	private boolean useAccessManager()
	{
		// Traverse checks and policy passing happen only when an access manager exists and it
		// carries a passport id.
		return (m_accessMan != null && m_accessMan.getPassportId() != null);
	}

	/**
	 * currentObjectId is the parent's index in parentObjects, used to look up that parent's
	 * acquired policy. Candidates are gathered into a fresh list and then moved into step.objects.
	 */
	private void processOtherAxis(QueryPathStep step, QueryObjectID_List parentObjects, int parentObject, int currentObjectId, boolean bLastStep,
			MutableInteger numFailed)
	{
		QueryObjectID_List stepObjects = this.newResultsList();

		if (step.m_bHasLastFunction)
		{
			// A negative id from executeLastFunction means there is no matching child, and the
			// step then adds nothing for this parent.
			int iLastObj = cache.executeLastFunction(parentObject, step.m_iRetentionClass);
			if (iLastObj >= 0)
			{
				CacheEntry entry = cache.getObjectWithId(iLastObj);
				if (step.TestCacheEntry(iLastObj, this, entry, null, false))
					stepObjects.add(entry, null);
			}
		}
		else
		{
			if (step.axis_ == CMConstants.AXIS_DESCENDANT || step.axis_ == CMConstants.AXIS_DESCENDANT_SELF)
				processDescendantAxis(step, stepObjects, parentObjects, parentObject, currentObjectId, bLastStep, numFailed);
			else
			{
				// A child step first tries the quick lookup. Only if that finds nothing are all
				// children scanned and tested against the step by getChildrenOf.
				boolean bQuickFound = testQuickLookup(step, false, parentObject, stepObjects);
				if (!bQuickFound)
					cache.getChildrenOf(this, parentObject, stepObjects, step, null);
			}
		}

		// Descendant-or-self adds the parent itself. On the last step of a delete, it is skipped
		// once any descendant has failed its access check, so the parent of a partly denied
		// subtree is not selected.
		if ((step.axis_ == CMConstants.AXIS_DESCENDANT_SELF) && !(bLastStep && forAction == CMCache.QACTION_DELETE && numFailed.intValue() != 0))
		{
			CacheEntry entry = cache.getObjectWithId(parentObject);
			if (step.TestCacheEntry(parentObject, this, entry, null, false))
				stepObjects.add(entry, null);

		}

		// On the last step of an update that found something, the parent's last-entry cache is
		// cleared.
		if (bLastStep && stepObjects.size() > 0 && forAction == CMCache.QACTION_UPDATE)
			cache.getLastEntryCache().clearAllLastEntries(cache.getObjectWithId(parentObject));

		// The parent's acquired policy goes into moveList along with the candidates.
		MutableReference policyRef = new MutableReference(parentObjects.acquiredPolicyAt(currentObjectId));
		step.objects.moveList(this, stepObjects, step, policyRef);
	}

	private void processDescendantAxis(QueryPathStep step, QueryObjectID_List stepObjects, QueryObjectID_List parentObjects, int parentObject, int currentObjectId,
			boolean bLastStep, MutableInteger numFailed)
	{
		// When the quick lookup succeeds, or an earlier lookup has marked the step to select
		// nothing, the full recursive scan is skipped.
		boolean bQuickFound = testQuickLookup(step, true, parentObject, stepObjects);
		if (!bQuickFound && !step.m_bwillSelectNone)
		{
			QueryObjectID_List children = newResultsList();

			// The parent's policy is passed only when access checks are active; otherwise null is
			// passed.
			cache.getAllChildrenOf(parentObject, children, useAccessManager() ? parentObjects.acquiredPolicyAt(currentObjectId) : null);
			QueryObjectID_List descendants = this.newResultsList();
			// The count of parents that failed their traverse check adds to the query-wide
			// numFailed, which the delete rules for the self axes read.
			numFailed.increment(GetDescendants(step, children, descendants, bLastStep, true));

			MutableReference policyRef = new MutableReference(parentObjects.acquiredPolicyAt(currentObjectId));
			// GetDescendants has already tested the deeper entries against the step at each level,
			// so they move untested, and only the direct children are tested here.
			stepObjects.moveList(this, descendants, null, policyRef); // no step test on descendants
			stepObjects.moveList(this, children, step, policyRef);
		}
	}

	private void processAncestorAxis(QueryPathStep step, int parentObject, boolean bLastStep, MutableInteger numFailed)
	{
		// walk up the ancestors below the root, collecting the ones that
		// pass the step test

		CacheEntry entry = cache.getObjectWithId(parentObject).getParent();
		// The walk stops at an unset parent, at the root (which is never collected) or at an
		// ancestor already collected. An ancestor is collected only after the chain above it has
		// been walked for an earlier parent.
		for (; entry != CacheTypes.UNSET && !entry.isRoot() && !step.objects.contains(entry); entry = entry.getParent())
		{
			if (step.TestCacheEntry(entry.getObjectId(), this, entry, null, true))
				step.objects.add(entry, null);
		}

		// The same delete rule as descendant-or-self: after a failed access check, the last step
		// of a delete does not add the object itself.
		if ((step.axis_ == CMConstants.AXIS_ANCESTOR_SELF) && !(bLastStep && forAction == CMCache.QACTION_DELETE && 0 != numFailed.intValue()))
		{
			entry = cache.getObjectWithId(parentObject);
			if (step.TestCacheEntry(parentObject, this, entry, null, false))
				step.objects.add(entry, null);
		}
	}

	private void processParentAxis(QueryPathStep step, int parentObject)
	{
		CacheEntry parentEntry = cache.getObjectWithId(parentObject);

		CacheEntry grandParentEntry = parentEntry.getParent();
		// The root has no parent, so the parent axis of the root falls back to the root itself.
		if (grandParentEntry == CacheTypes.UNSET)
		{
			grandParentEntry = parentEntry;
		}

		int obj_id = grandParentEntry.getObjectId();
		// The contains check keeps a shared parent from being added once per sibling.
		if (!step.objects.contains(grandParentEntry) && step.TestCacheEntry(obj_id, this, grandParentEntry, null, true))
		{
			step.objects.add(grandParentEntry, null);
		}
	}

	/*
	 * this function logically collapses a simple XPath where possible.
	 */

	private boolean testQuickLookup(QueryPathStep step, boolean bDescendant, int parentObject, QueryObjectID_List stepObjects)
	{
		// With quick lookup disabled, the method returns false and the caller does a normal scan.
		if (AdvancedSettings.QUICK_LOOKUP_ENABLED)
		{
			boolean bQuickFound = false;

			// The lookup is skipped only for a simple step already marked to select nothing.
			if ((!step.isSimple()) || ((!step.m_bwillSelectNone)))
			{
				// m_quickLookupValue is used as an object id. It must be positive and valid in the
				// global cache, and a descendant step uses it only when the value is globally
				// unique.
				if (step.isSimple() && (step.m_bquickLookupGloballyUnique || !bDescendant) && step.m_quickLookupValue > 0 && CMCacheJavaImpl.gblCache.isObjectValid(step.m_quickLookupValue))
				{
					CacheEntry validEntry = CMCacheJavaImpl.gblCache.getObjectWithId(step.m_quickLookupValue);
					if (!bDescendant)
					{
						// For a child step, the object must sit directly under this parent.
						// Otherwise false is returned without marking the step, so a normal child
						// scan follows.
						if (validEntry.getParent().getObjectId() != parentObject)
							return false;
					}
					else
					// Descendant
					{
						// For a descendant step, the object must differ from the parent and pass
						// isAncestor. Otherwise the step is marked to select nothing, which also
						// makes processDescendantAxis skip later parents.
						if (step.m_quickLookupValue == parentObject || !CMCacheJavaImpl.gblCache.isAncestor(step.m_quickLookupValue, parentObject))
						{
							step.m_bwillSelectNone = true;
							return false;
						}
					}
					CacheEntry entry = validEntry;
					// Even a found object must still pass the step test before it is added.
					if (step.TestCacheEntry(step.m_quickLookupValue, this, entry, null, false))
					{
						stepObjects.add(entry, null);
						bQuickFound = true;
					}
				}
			}

			// A globally unique value that was not found here cannot match anywhere, so the step
			// is marked to select nothing.
			if (step.m_bquickLookupGloballyUnique && !bQuickFound)
				step.m_bwillSelectNone = true;
			return bQuickFound;
		}

		return false;
	}

	@Override
	@Deprecated
	public void freeMem()
	{
		// Empties whatever list results currently refers to.
		results.empty();
	}

	@Override
	public void setLockManagerInfo(int iHandle, int lockType)
	{
		m_LockType = lockType;
		// A negative handle means the global lock handler's current handle is used. Its
		// CMException is rethrown unchecked.
		if (iHandle < 0)
		{
			try
			{
				m_LockManagerHandle = CacheLockHandlerJavaImpl.getGlobalLockHandler().getCurrentHandle();
			}
			catch (CMException e)
			{
				throw new CMRuntimeException(e);
			}
		}
		else
			m_LockManagerHandle = iHandle;
	}

	@Override
	public void setAccMan(ICacheAccessMan accMan)
	{
		m_accessMan = accMan;
	}

	@Override
	public void setAction(int for_action)
	{
		this.forAction = for_action;
	}

	@Override
	public int getAction()
	{
		return this.forAction;
	}

	/**
	 * XPath parser. Evaluates the query starting at the root or at the given
	 * start objects and stores the matching objects as the results.
	 */
	@Override
	public void Parse(String sQuery, int[] startObjects, int numStartObjects)
	{
		// An empty query returns at once and leaves results as they were.
		if (sQuery.length() == 0)
			return;

		// A fresh list per Parse, filtered when the access manager supplies a filter.
		results = newResultsList();

		ArrayList<QueryPathStep> stepList = new ArrayList<QueryPathStep>();

		// if / was passed as a query, return the root object
		if (sQuery.equals("/"))
		{
			// "/" alone yields the root without parsing any steps or running access checks.
			results.add(cache.getObjectWithId(CacheTypes.OBJECT_ID_ROOT));
			return;
		}

		// PARSE THE XPATH STRING
		int path_offset = 1;
		int iCurrentStep = -1;
		int steplen;

		// Parsing normally starts at offset 1, after the first character. A query starting with
		// "F" starts at offset 0.
		if (sQuery.startsWith("F"))
			path_offset = 0;

		// Each pass appends a step and advances by the length it consumed. The loop ends on a step
		// that consumed nothing, and that step is removed below.
		do
		{
			iCurrentStep++;
			QueryPathStep step = new QueryPathStep(this);
			stepList.add(step);

			steplen = step.Parse(sQuery, path_offset);
			path_offset += steplen;
		}
		while (steplen > 0);

		// remove the null end step
		if (stepList.size() > 0)
			stepList.remove(stepList.size() - 1);

		// rootObject is used only when no start objects are given.
		QueryObjectID_List rootObject = newResultsList();
		QueryObjectID_List parentObjects = null;
		int iStepNum = 0;

		if (startObjects == null) // start at the root. standard behaviour
		{
			rootObject.add(cache.getObjectWithId(CacheTypes.OBJECT_ID_ROOT));
			parentObjects = rootObject;
		}
		else
		{
			// the start objects are tested against the first step and
			// act as the parents of the rest of the query

			QueryPathStep step = stepList.get(iStepNum);
			// Invalid start ids are skipped. Valid ones must pass the first step, and the policy
			// acquired during the test is kept with the entry.
			for (int iobj = 0; iobj < numStartObjects; ++iobj)
			{
				int obj_id = startObjects[iobj];
				if (cache.isObjectValid(obj_id))
				{
					CacheEntry entry = cache.getObjectWithId(obj_id);
					MutableReference testPolicyRef = new MutableReference(null);
					if (step.TestCacheEntry(obj_id, this, entry, testPolicyRef, true))
						step.objects.add(entry, (PolicyCacheEntry) testPolicyRef.getReference());

				}
			}

			// The first step is consumed by the start objects, so the main loop begins at the
			// second step.
			++iStepNum;
			parentObjects = step.objects;
		}

		// Shared by all steps of this Parse, so failures found on an earlier step also affect the
		// delete rules of the last step.
		MutableInteger numFailed = new MutableInteger(0);
		// iCurrentStep counts every pass, including the removed empty one. For example, if two
		// steps parse and the third pass consumes nothing, iCurrentStep is 2 and lastStepNum is 1,
		// the index of the last real step.
		int lastStepNum = iCurrentStep - 1;
		for (; iStepNum <= lastStepNum; ++iStepNum)
		{
			QueryPathStep step = stepList.get(iStepNum);
			// An axis above 100 encodes a function whose code is axis minus 100. Such steps look
			// objects up directly and ignore parentObjects.
			if (step.axis_ > 100)
			{
				int iFunction = step.axis_ - 100;

				if (iFunction == CMConstants.FUNC_DATASRCSIGNON || iFunction == CMConstants.FUNC_PERSONALDATASRCSIGNON || iFunction == CMConstants.FUNC_DEFAULTREPOSITORYCONNECTION)
				{
					String dataSrcName = step.stepnametest_;
					if (startObjects == null) // start at the root
					{
						// From the root, data sources are searched by the step name, and the
						// personal variant also adds personal data sources. With start objects,
						// those ids drive the search instead of the name.
						cache.getDataSources(dataSrcName, 0, step.objects, m_accessMan, null);
						if (iFunction == CMConstants.FUNC_PERSONALDATASRCSIGNON)
							cache.getPersonalDataSources(dataSrcName, 0, step.objects, m_accessMan, null);
					}
					else
						cache.getDataSources(startObjects, step.objects, m_accessMan, null);
				}
				else if (iFunction == CMConstants.FUNC_STOREID)
				{
					// A store id that is not found adds nothing, so later steps get no parents.
					CacheEntry entry = cache.getObjectWithStoreId(step.stepnametest_);
					if (entry != null)
						step.objects.add(entry);

				}
				else if (iFunction == CMConstants.FUNC_CAMID)
				{
					String camid = step.stepnametest_;

					// A CAM id is found through a quick lookup on the cached id property.
					CachedProperty idProperty = cache.getCachedPropertyType(CMCache.QPPREDICATE_ID);
					CacheEntry entry = cache.quickLookup(idProperty, camid);

					if (entry != null)
						step.objects.add(entry);
				}
				else
				{
					// Any other function code makes the whole query fail.
					throw new CacheException("cache query uses unsupported function: " + sQuery);
				}
			}
			else
			{
				// The last-step flag drives the delete and update rules in the axis handlers.
				parseQueryStep(parentObjects, step, numFailed, iStepNum >= lastStepNum);
			}

			// The matches of this step become the parents of the next one.
			parentObjects = step.objects;
		}

		// With start objects and a single step, lastStepNum is 0, so the results are the start
		// objects that passed the first step.
		QueryPathStep lastStep = stepList.get(lastStepNum);
		// The last step's objects move into results, tested once more against that step.
		results.moveList(this, lastStep.objects, lastStep, null);

		stepList.clear();

		// Unlike useAccessManager, this check runs whenever an access manager is set, even without
		// a passport id.
		if (m_accessMan != null)
			m_accessMan.checkTraverseAccessTree(results);

		// sort the results
		results.sort();
	}

	@Override
	public QueryObjectID_List newResultsList()
	{
		// Without an access manager, or when its filter is NO_FILTERING, a plain list is returned.
		CacheEntryFilter filter = CacheEntryFilter.NO_FILTERING;
		QueryObjectID_List resultsList;

		if (m_accessMan != null)
			filter = m_accessMan.getFilter();

		if (filter != CacheEntryFilter.NO_FILTERING)
			resultsList = new FilteredQueryObjectID_List(filter);
		else
			resultsList = new QueryObjectID_List();

		return resultsList;
	}

	// recurse object to find all descendants under current object.
	@Override
	public int GetDescendants(QueryPathStep step, QueryObjectID_List parentObjects, QueryObjectID_List descendants, boolean bLastStep, boolean bThrowIfDenied)
	{
		// Returns how many parents at any depth failed their traverse check. Each failed parent's
		// whole subtree is left out.
		int numFailed = 0;
		for (int iparentid = 0; iparentid < parentObjects.size(); ++iparentid)
		{
			QueryObjectID_List descendant_children = newResultsList();

			CacheEntry parentEntry = parentObjects.entryAt(iparentid);
			int numchildrenfailed = 0;
			MutableReference testPolicyRef = new MutableReference(null);
			// Only secured entries are checked, and only when access checks are active. The check
			// starts from the acquired policy of that entry.
			if (parentEntry.getHasSecurity() && useAccessManager())
			{
				testPolicyRef.setValue(parentObjects.acquiredPolicyAt(iparentid));
				// skip parents that cannot be traversed
				if (!m_accessMan.checkTraverseAccessObject(parentEntry.getObjectId(), testPolicyRef))
				{
					numFailed++;
					continue;
				}
			}

			// The policy left in testPolicyRef after the check goes to the child scan. It stays
			// null when no check ran.
			cache.getAllChildrenOf(parentEntry.getObjectId(), descendant_children, (PolicyCacheEntry) testPolicyRef.getReference());

			if (descendant_children.size() > 0)
			{
				QueryObjectID_List children_descendants = newResultsList();

				// The recursion is depth-first. The failure counts of deeper levels add into this
				// level's total.
				numchildrenfailed += GetDescendants(step, descendant_children, children_descendants, bLastStep, bThrowIfDenied);
				numFailed += numchildrenfailed;

				// Deeper entries are appended before this level's children, which are tested
				// against the step here. Parse sorts the final results anyway.
				descendants.moveList(this, children_descendants, null, null); // no step test on descendants
				descendants.moveList(this, descendant_children, step, null);
			}

			// descendants.size() counts everything gathered so far in this call, not only this
			// parent's children.
			if (bLastStep && forAction == CMCache.QACTION_UPDATE && descendants.size() > 0)
				cache.getLastEntryCache().clearAllLastEntries(parentEntry);

		}
		return numFailed;
	}

	// RETURN HOW MANY CACHED OBJECTS WERE FOUND BY THE Parse()
	@Override
	public int getNumberOfResultObjects()
	{
		return results.size();
	}

	@Override
	public int getNumberOfResultDistinctClasses()
	{
		return results.numDistinctClasses();
	}

	@Override
	public void getResultObjects(ArrayList<Integer> endobjects)
	{
		endobjects.addAll(results.getObjectIdArray());
	}

	@Override
	public void getResultClasses(ArrayList<Integer> class_ids)
	{
		class_ids.addAll(results.getClassTypeArray());
	}

	@Override
	public void getResultDistinctClasses(ArrayList<Integer> class_ids)
	{
		class_ids.addAll(results.getDistinctClassTypeArray());
	}

	@Override
	public int getResultSelectionInfo()
	{
		return results.getSelectionInfo();
	}

	/**
	 * Get the full name path for this object
	 */

	@Override
	public String getObjectPath(int object_num, int[] pLocales, int numLocales)
	{
		// Only the upper bound of the index is checked here.
		if (object_num >= results.size())
			throw new CacheException("CacheQuery.getObjectPath", "Index out of range.");

		ArrayList<CacheEntry> parents = new ArrayList<CacheEntry>();

		cache.getParentsPath(results.entryAt(object_num).getObjectId(), parents);

		int numpaths = 0;

		// An object without parents is shown as "/".
		if (parents.size() <= 0)
			return "/"; // no parents
		String[] sympath = new String[parents.size() + 1];
		// Parents are named in the order getParentsPath returns them, and the object's own name is
		// appended last.
		for (int i = 0; i < parents.size(); ++i)
			sympath[numpaths++] = cache.getName(parents.get(i), pLocales);

		// add the final name ...
		int obj = results.entryAt(object_num).getObjectId();
		sympath[numpaths++] = cache.getName(obj, pLocales);

		StringBuffer path = new StringBuffer();
		// The loop starts at index 1, so the first parent's name is left out. For example, parents
		// [P0, A] and object R give "/A/R".
		for (int i = 1; i < numpaths; ++i)
		{
			path.append("/");
			path.append(sympath[i]);
		}

		return path.toString();
	}

	@Override
	public void trimObjects(int obj_first, int obj_last)
	{
		// Both indexes must lie in 0 to size-1. A range with obj_last below obj_first leaves the
		// results unchanged.
		if ((obj_first >= results.size()) || (obj_last >= results.size()) || obj_first < 0 || obj_last < 0)
			throw new CacheException("CacheQuery.trimObjects", "Index out of range.");

		if (obj_last >= obj_first)
			results.trimObjects(obj_first, obj_last);
	}

	/**
	 * Returns a string property of a result object.
	 */
	@Override
	public String getObjectStringProperty(int obj_num, int requested_prop, int[] pLocales)
	{
		String sProp = null;

		if (obj_num >= results.size())
		{
			throw new CacheException("CacheQuery.getObjectStringProperty", "Index out of range: index=" + obj_num + " . Property is " + debugPropertyStrings[requested_prop]);
		}

		CacheEntry entry = results.entryAt(obj_num);
		// The cache reads the property, resolving locale-dependent values with pLocales.
		sProp = cache.getStringProperty(entry.getObjectId(), requested_prop, pLocales);

		return sProp;
	}

	/**
	 * Provides integer cached values of a result object
	 */
	@Override
	public int getObjectIntProperty(int obj_num, int requested_prop)
	{
		int ret;
		if (obj_num >= results.size())
		{
			throw new CacheException("CacheQuery.getObjectIntProperty", "Index out of range. Property is " + debugPropertyStrings[requested_prop]);
		}

		CacheEntry entry = results.entryAt(obj_num);
		// Boolean properties come back as 1 or 0. The burst-output property is 1 when either
		// recipients flag is set.
		switch (requested_prop)
		{
			// TRUE:FALSE
			case CMCache.QPROPERTY_ISBURSTOUTPUT:
				{
					boolean b = entry.getHasRecipients() || entry.getHasRecipientsEmail();
					ret = b ? 1 : 0;
				}
				break;
			case CMCache.QPROPERTY_PARENT:
				ret = entry.getParent().getObjectId();
				break;
			// TRUE:FALSE
			case CMCache.QPROPERTY_HASCREDNAMESPACES:
				ret = entry.getHasCredNamespace() ? 1 : 0;
				break;
			case CMCache.QPROPERTY_LOCALE:
				ret = entry.getLocale();
				break;
			case CMCache.QPROPERTY_FORMAT:
				ret = entry.getOutputFormat();
				break;
			// TRUE:FALSE
			case CMCache.QPROPERTY_HASRECIPIENTS:
				ret = entry.getHasRecipients() ? 1 : 0;
				break;
			// TRUE:FALSE
			case CMCache.QPROPERTY_HASRECIPIENTSEMAIL:
				ret = entry.getHasRecipientsEmail() ? 1 : 0;
				break;
			default:
				ret = -1;
				break;
		}

		// The default branch marks an unknown property with -1, which is turned into an exception
		// here.
		if (ret == -1)
			throw new CacheException("CacheQuery.getObjectIntProperty", "Invalid property specified.");

		return ret;

	}

	@Override
	public ArrayList<Integer> CheckAppActionAccess(int obj_num, int numActions, int deletecheck)
	{
		ArrayList<Integer> iRets = new ArrayList<Integer>();


		PolicyCacheEntry policy = null;
		CacheEntry entry = results.entryAt(obj_num);
		policy = results.acquiredPolicyAt(obj_num);

		// With policy bytes present, the access manager fills iRets. Without a policy or its
		// bytes, every one of numActions entries is GRANTED.
		if ((policy != null) && (policy.getPolicyBytes() != null))
		{
			try
			{
				m_accessMan.checkAppActionAccess(iRets, policy);
			}
			catch (AAAException aaaExcp)
			{
				throw new CMRuntimeException(aaaExcp);
			}

			// deletecheck 1 requires write access and 2 also accepts setPolicy. Failing those, the
			// owner of the parent object still passes; otherwise CMCacheAccessDenied is thrown.
			if ((deletecheck == 1) || (deletecheck == 2)) // perform
			// 'deletecheck'
			{
				if (!m_accessMan.checkAccessPolicy("write", policy))
				{
					boolean bFailed = true;
					if (deletecheck == 2)
						bFailed = !m_accessMan.checkAccessPolicy("setPolicy", policy);
					if (bFailed)
					{
						try
						{
							bFailed = !cache.getCMCallbacks().CurrentUserIsObjectOwner(entry.getParent().getObjectId());
						}
						catch (CMException cme)
						{
							throw new CMRuntimeException(cme);
						}
					}
					if (bFailed)
						throw new CMCacheAccessDenied("write", policy.getObjID());
				}
			}
		}
		else
		{
			for (int i = 0; i < numActions; i++)
				iRets.add(GRANTED);
		}
		return iRets;
	}

	private boolean isCacheEntryOutputFormatSupported(CacheEntry entry, int[] supportedFormats)
	{
		// Linear scan; true on the first supported format equal to the entry's output format.
		for (int i = 0; i < supportedFormats.length; i++)
		{
			if (entry.getOutputFormat() == supportedFormats[i])
			{
				return true;
			}
		}
		return false;
	}

	private boolean areSupportedFormatsProvided(int[] supportedFormats)
	{
		// Null or empty means no format filtering.
		return (supportedFormats != null) && (supportedFormats.length != 0);
	}

	@Override
	public int getDefaultOutput(int obj_num, int grantedAccess, int[] pLocales, int numLocales, int format, int[] supportedFormats) throws CMException
	{
		// The preferred locale comes from the first entry. The mapped locale comes from the second
		// only when numLocales is 2, and otherwise equals the preferred one.
		int preferredLocale = LOCALE(pLocales[0]);
		int preferredLocaleMapped = numLocales == 2 ? LOCALE(pLocales[1]) : preferredLocale;

		CacheEntry baseEntry = results.entryAt(obj_num);
		int baseObjectID = baseEntry.getObjectId();

		/*
		 * If the object is not a reportVersion, use its latest reportVersion
		 * child and return that one's default output.
		 */
		CacheEntry cacheEntry = cache.getObjectWithId(baseObjectID);
		// A result that is not a reportVersion is replaced by its latest reportVersion child. It
		// returns -1 when it has none.
		int reportVersionType = cache.getSpecialClassId("reportVersion");
		if (cacheEntry.getType() != reportVersionType)
		{
			cacheEntry = getLastReportVersionChildFromObject(baseObjectID, reportVersionType);
			if (null == cacheEntry)
			{
				return -1; 
			}
		}

		return getDefaultOutputForReportVersion(cacheEntry, grantedAccess, preferredLocale, preferredLocaleMapped, format, supportedFormats);
	}

	private CacheEntry getLastReportVersionChildFromObject(int parentId, int reportVersionType)
	{
		CacheEntry cacheEntry = null;
		// executeLastFunction returns -1 when no child of that type exists, and the method then
		// returns null.
		int lastReportVersionId = cache.executeLastFunction(parentId, reportVersionType);
		if (-1 != lastReportVersionId)
		{
			cacheEntry = cache.getObjectWithId(lastReportVersionId);
		}
		return cacheEntry;
	}

	private int getDefaultOutputForReportVersion(CacheEntry entryReportVersion, int grantedAccess, int preferredLocale, int preferredLocaleMapped, int format, int[] supportedFormats) throws CMException
	{
		// Returns an output object id, 0 or -1. A reportVersion with no children gives 0.
		if (entryReportVersion.getFirstChild() == CacheTypes.UNSET)
		{
			return 0;
		}
		if (useAccessManager())
		{
			if (entryReportVersion.getHasSecurity())
			{
				// Bits 1 to 16 are cleared and rebuilt from the policy, while the disabled bit is
				// kept. A null policy leaves them all cleared, and EXECUTE is never granted back
				// here.
				grantedAccess &= ~ALL_ACCESS;

				PolicyCacheEntry policy = m_accessMan.getObjectPolicy(entryReportVersion.getObjectId(), null);

				if (policy != null)
				{
					if (m_accessMan.checkAccessPolicy("read", policy))
					{
						grantedAccess |= ACCESS_READ;
					}
					if (m_accessMan.checkAccessPolicy("traverse", policy))
					{
						grantedAccess |= ACCESS_TRAVERSE;
					}
					if (m_accessMan.checkAccessPolicy("write", policy))
					{
						grantedAccess |= ACCESS_WRITE;
					}
					if (m_accessMan.checkAccessPolicy("setPolicy", policy))
					{
						grantedAccess |= ACCESS_SETPOLICY;
					}
				}
			}

			// getDisabled returns a Boolean. Null leaves the incoming disabled bit unchanged.
			if (entryReportVersion.getDisabled() != null)
			{
				if (entryReportVersion.getDisabled())
				{
					grantedAccess |= ACCESS_DISABLED;
				}
				else
				{
					grantedAccess &= ~ACCESS_DISABLED;
				}
			}

			// For example, 33 (disabled and read, no write or setPolicy) becomes 32. Traverse is
			// then missing, so the method returns -1 unless the user owns the reportVersion.
			int reportVersionPerms = grantedAccess;
			// a disabled object keeps its permissions only with write or setPolicy access
			if (DISABLED(grantedAccess)
					&& !ISGRANTED(grantedAccess, ACCESS_WRITE | ACCESS_SETPOLICY))
			{
				reportVersionPerms &= ~(ACCESS_EXECUTE | ACCESS_TRAVERSE | ACCESS_READ);
			}
			if (!ISGRANTED(reportVersionPerms, ACCESS_TRAVERSE) && !cache.getCMCallbacks().CurrentUserIsObjectOwner(entryReportVersion.getObjectId()))
			{
				return -1;
			}
			// Read is checked on grantedAccess, not on the reduced reportVersionPerms.
			if (!ISGRANTED(grantedAccess, ACCESS_READ))
			{
				return 0;
			}
		}
		// Four buckets ordered from closest to loosest locale match. Each holds the best candidate
		// seen so far.
		DefaultOutputEntry exactLocaleMatch = new DefaultOutputEntry();
		DefaultOutputEntry exactMappedLocaleMatch = new DefaultOutputEntry();
		DefaultOutputEntry mappedLocaleMatch = new DefaultOutputEntry();
		DefaultOutputEntry noMatchDefault = new DefaultOutputEntry();

		CacheEntry childentry = entryReportVersion.getFirstChild();
		int output_type = (getCache()).getSpecialClassId("output");

		for (; childentry != CacheTypes.UNSET; childentry = childentry.getSibling())
		{
			if (childentry.getType() == output_type)
			{
				// When formats are supplied, outputs with other formats are skipped entirely.
				if (areSupportedFormatsProvided(supportedFormats) == false || isCacheEntryOutputFormatSupported(childentry, supportedFormats))
				{
					int childPermissions = grantedAccess;
					boolean requiresPermCheck = false;

					if (useAccessManager())
					{
						// A single output with recipients ends the whole search with 0.
						if (childentry.getHasRecipients() || childentry.getHasRecipientsEmail())
							return 0;

						if (childentry.getDisabled() != null && childentry.getDisabled())
						{
							childPermissions |= ACCESS_DISABLED;
						}

						// True when the output has its own security, or when it is disabled
						// without read and without write or setPolicy. For example, 34 (disabled
						// and traverse) on an unsecured output gives true.
						requiresPermCheck = (DISABLED(childPermissions) && !childentry.getHasSecurity() && !ISGRANTED(childPermissions, ACCESS_READ) && !ISGRANTED(childPermissions, ACCESS_WRITE | ACCESS_SETPOLICY)) || childentry.getHasSecurity();
					}

					DefaultOutputEntry entry = null;
					int currentFormat = childentry.getOutputFormat();
					boolean formatMatches = (currentFormat == format);
					int outputLocale = childentry.getLocale();
					// The mapped locale comes from the upper 16 bits and the own locale from the
					// lower bits, each with bit 0 cleared.
					int outputLocaleMapped = MAPPEDLOCALE(outputLocale);

					outputLocale = LOCALE(outputLocale);

					// Only outputs of the requested format or of a visible format are candidates.
					if (formatMatches || isVisibleFormat(currentFormat))
					{
						// we might have the default choice, depending on
						// permissions.
						// pick the best we can right now...
						if (outputLocale == preferredLocale)
						{
							// exact match! ..if it's format matches and
							// doesn't require perm checking,
							// we are home free!
							if (formatMatches && !requiresPermCheck)
								return childentry.getObjectId();
							entry = exactLocaleMatch;
						}
						else if (outputLocale == preferredLocaleMapped)
							entry = exactMappedLocaleMatch;
						else if (outputLocaleMapped == preferredLocaleMapped)
							entry = mappedLocaleMatch;
						else
							entry = noMatchDefault;

						// The first candidate fills an empty bucket. A later one replaces it if it
						// matches the format where the current one does not, or if it needs no
						// permission check where the current one does.
						if (entry.objID == 0)
						{
							entry.objID = childentry.getObjectId();
							entry.formatMatches = formatMatches;
							entry.requiresPermCheck = requiresPermCheck;
						}
						else if (formatMatches && (!entry.formatMatches || (entry.requiresPermCheck && !requiresPermCheck)))
						{
							entry.objID = childentry.getObjectId();
							entry.formatMatches = formatMatches;
							entry.requiresPermCheck = requiresPermCheck;
						}
						else if (entry.requiresPermCheck && !requiresPermCheck)
						{
							entry.objID = childentry.getObjectId();
							entry.formatMatches = formatMatches;
							entry.requiresPermCheck = requiresPermCheck;
						}
					}
				}
			}
		}

		// Buckets are tried in order. If the best filled bucket needs a permission check, the
		// result is 0 rather than a looser bucket.
		if (exactLocaleMatch.objID != 0)
		{
			if (exactLocaleMatch.requiresPermCheck)
				return 0;
			else
				return exactLocaleMatch.objID;
		}

		if (exactMappedLocaleMatch.objID != 0)
		{
			if (exactMappedLocaleMatch.requiresPermCheck)
				return 0;
			else
				return exactMappedLocaleMatch.objID;
		}

		if (mappedLocaleMatch.objID != 0)
		{
			if (mappedLocaleMatch.requiresPermCheck)
				return 0;
			else
				return mappedLocaleMatch.objID;
		}

		if (noMatchDefault.objID != 0)
		{
			if (noMatchDefault.requiresPermCheck)
				return 0;
			else
				return noMatchDefault.objID;
		}

		// -1 means no output qualified in any bucket.
		return -1;
	}

	private boolean isVisibleFormat(int format)
	{
		// Everything except formats 12 and 10 counts as visible.
		return !(format == FORMAT_LAYOUTDATAXML || format == FORMAT_MHT);
	}

	@Override
	public ICache getCache()
	{
		return cache;
	}

	@Override
	public QueryObjectID_List getResults()
	{
		return results;
	}

	@Override
	public ICacheAccessMan getAccessMan()
	{
		return m_accessMan;
	}

	public int getLockManagerHandle()
	{
		return m_LockManagerHandle;
	}

	public int getLockType()
	{
		return m_LockType;
	}

	protected void setAccessMan(ICacheAccessMan accessMan)
	{
		// Same effect as setAccMan.
		this.m_accessMan = accessMan;
	}

	@Override
	public QueryPathStep createPathStep()
	{
		// The new step is bound to this query, like the steps Parse creates.
		return new QueryPathStep(this);
	}

}
