/*
 * Declares what a store path offers callers: its name and string forms, step access and editing,
 * appending other paths, cache-query and where-clause building, union and secondary paths, and
 * flags for locks and cached results. Implementations hold the state behind the paired set, clear
 * and get methods.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.server.CMException;

import java.util.List;

public interface ICMStorePath
{
    String getName();

    String getNameEncoded();

    String getPath(); // encoded path string

    String getFullPath();

    String getOriginalPath();

    String getSubpath(int endindex);

    String getDescendantSubpath(int startingIndex);

    ICMStorePath getParent();

    ICMStorePath getParent(int i); // get grand parent, great grand parent etc.

    ICMStorePath getChild(String path);

    ICMStorePath removeStep(int n); // remove the nth step

    public int size(); // returns the length of the path

    // returns the PathStep associated with this index, 0 is the first
    public CMStorePathStep stepAt(int index);

    ICMStorePath compoundPathElementAt(int index);

    String elementAt(int index);

    void append(ICMStorePath path, int position);
    void append(ICMStorePath path, int count, int depth);

    public String getCacheQueryPath();

    public String getCacheQueryPath(int startingIndex);

    /**
     * The caller supplies the where-clause info, and a failure arrives as the checked CMException,
     * which callers must catch or declare.
     */
    String getWhereClause(CMStorePathWhereClauseInfo pathWhereClauseInfo)
        throws CMException;

    public String getCAMQuery();

    public String getCAMIDFromFirstStep();

    // Union path
    boolean isUnion();
    List<ICMStorePath> getUnion();

    boolean resolvableInCache();

    boolean hasDescendantSteps();

    void clearHasDescendantSteps();

    /**
     * The flag says whether write locks are needed while current-user steps are resolved, and a
     * failure arrives as CMStoreParseException.
     */
    public void ResolveCurrentUserSteps(boolean writeLockRequired)
        throws CMStoreParseException;

    public String getPathNameForNode(int nodeIndex);

    public void setLocksHaveBeenObtained();
    public void clearLocksHaveBeenObtained();
    public boolean getLocksHaveBeenObtained();
    public int getLockManagerUsageFlag();
    /**
     * IllegalStateException is unchecked, so declaring it only records that an implementation can
     * refuse a new manager flag.
     */
    public void setLockManagerUsageFlag(int managerUsed)
        throws IllegalStateException;

    public CMStorePathPredicateFunction
        getPredicateFunction(CMConstants.FunctionDef def);
    public List<ICMStorePath> getSecondaryPaths();

    // Overrides the path's original string.
    public void setOriginalPath(String sPath);

    public void validateWithUserContext() throws CMException;

    public int[] getCacheResults();
    public void setCacheResults(int[] results);
}
