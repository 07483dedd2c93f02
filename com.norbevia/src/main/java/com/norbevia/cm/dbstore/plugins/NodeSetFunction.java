package com.norbevia.cm.dbstore.plugins;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

/**
 * A plugin that produces a set of store objects from a search path step; PluginFactory files it by
 * name as a node set function.
 */
public interface NodeSetFunction
    extends Plugin
{
    /**
     * The unique id of the NodeSetFunction.
     *
     * @return int The unique id of the NodeSetFunction.
     */
    public int getId();

    /**
     * The return type of the NodeSetFunction. This cannot be changed across runs.
     *
     * @return int The return type of the NodeSetFunction.
     */
    public int getReturnType();

    /**
     * The argument types expected for the NodeSetFunction.
     *
     * @return int[] With one value per argument required.
     */
    public int[] getArgTypes();

    /**
     * Indicates whether or not this NodeSetFunction is for CM internal use only.
     *
     * @return True if only CM is allowed to correctly run this NodeSetFunction?
     */
    public boolean isInternal();

    /**
     * Executes the NodeSetFunction.
     *
     * @param cmStore The store object this function will run against.
     * @param cmStep The CMStorePathStep driving the function.
     * @param arguments The arguments for this step.
     * @param propArguments The property arguments for this step.
     * @param orderBy The order by list for this step.
     * @param offset The offset of the first instance to be returned.
     * @param count The number of instances to return.
     * @param parameterList The list of parameters and their values.
     * @param queryFlags The query flags.
     * @param resultsId The unique results ID for the returning Instance Set.
     * @return CMStoreQueryResults The results of the NodeSetFunction.
     * @throws CMException
     */
    public CMStoreQueryResults execute(CMStore cmStore,
                                       CMStorePathStep cmStep,
                                       ICMStorePath arguments,
                                       CMProperty propArguments[],
                                       OrderByField orderBy[],
                                       int offset,
                                       int count,
                                       List<String> parameterList,
                                       int queryFlags,
                                       int resultsId)
        throws CMException;
}
